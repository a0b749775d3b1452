/*
 * Renders a full-screen editor for one drama work, switching pages by writing an EditSection into
 * the shared section state. Hub is the menu page and its rows open the other pages. The class
 * keeps no state of its own: every editable value lives in a MutableState supplied by the caller.
 * Because of that, edits made on the Info, Category and Shape pages are all kept while moving
 * between pages, and any of their three save buttons writes them together. Work saves, category
 * creation and deletion run on the passed scope. Favorite, tag and note writes run on
 * container.applicationScope.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StickyNote2
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.CategoryEntity
import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.data.db.FavoriteEntity
import com.brarinex.app.data.db.FavoriteFolderEntity
import com.brarinex.app.data.db.TagEntity
import com.brarinex.app.data.repository.AssignedTagChip
import com.brarinex.app.data.repository.LibraryRepository
import com.brarinex.app.ui.components.CropImagePicker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bundles everything the editor reads and writes: caller-owned snapshot states, the repositories,
 * two coroutine scopes, and the work and its favorite row. work and workFav are plain vals, not
 * states. They keep the values they had when this instance was built, so pages that branch on them
 * change only when the caller builds a new instance. chipOpacity is passed unchanged to every chip
 * group.
 */
internal class WorkEditDialogContent(
    val back: () -> Unit,
    val section: MutableState<EditSection>,
    val workFav: FavoriteEntity?,
    val picker: CropImagePicker,
    val scope: CoroutineScope,
    val container: AppContainer,
    val work: DramaWorkEntity,
    val library: LibraryRepository,
    val workTags: State<List<AssignedTagChip>>,
    val onDeleted: () -> Unit,
    val onDismiss: () -> Unit,
    val categories: State<List<CategoryEntity>>,
    val categoryId: MutableState<Long?>,
    val shelfShape: MutableState<String>,
    val coverUri: MutableState<String?>,
    val title: MutableState<String>,
    val cv: MutableState<String>,
    val circle: MutableState<String>,
    val description: MutableState<String>,
    val linkUrl: MutableState<String>,
    val favFolder: MutableState<Long?>,
    val chipOpacity: Float,
    val folders: State<List<FavoriteFolderEntity>>,
    val newCat: MutableState<String>,
    val tags: State<List<TagEntity>>,
    val noteRating: MutableState<Int?>,
    val noteText: MutableState<String>,
) {
    /**
     * Reading section.value during composition subscribes to it, so assigning a new section from
     * any callback recomposes both the header title and the body. The opt-in is needed because the
     * body uses FlowRow.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke() {
        // systemBarsPadding keeps the header and body clear of the status and navigation bars,
        // since the editor fills the whole screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 4.dp,
                        top = 6.dp,
                        end = 4.dp,
                        bottom = 6.dp,
                    ),
            ) {
                // back is invoked exactly as given; this button does not touch section itself.
                IconButton(onClick = back) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
                // The header title follows the current section, so it changes on the same
                // recomposition as the body.
                Text(
                    text = sectionTitle(section.value),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 4.dp),
                )
            }
            HorizontalDivider()
            // weight(1f) gives the body all height left under the header and divider. Because
            // padding comes after verticalScroll, the 16 dp inset belongs to the scrolled content
            // rather than to the viewport.
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            ) {
                // Each branch draws one page. Saving on Info, Category or Shape, adding a
                // favorite, saving tags and saving a note all set section back to Hub as soon as
                // their coroutine is launched. Removing a favorite, adding a category and deleting
                // leave section unchanged.
                when (section.value) {
                    EditSection.Info -> {
                        // Every field writes straight into its MutableState, and nothing reaches
                        // the database until a save button is pressed. Clearing the cover only
                        // sets coverUri to null; the stored cover changes on the next save.
                        EditFields(
                            title = title.value,
                            onTitleChange = { title.value = it },
                            titleLabel = "作品名称",
                            cv = cv.value,
                            onCvChange = { cv.value = it },
                            circle = circle.value,
                            onCircleChange = { circle.value = it },
                            description = description.value,
                            onDescriptionChange = { description.value = it },
                            link = linkUrl.value,
                            onLinkChange = { linkUrl.value = it },
                            coverUri = coverUri.value,
                            onPickCover = { picker.pick(1f, false, "image/*", "video/*") },
                            onClearCover = { coverUri.value = null },
                        )
                        // The same work.copy is built on the Info, Category and Shape pages, so
                        // saving from any of them writes every pending edit, including edits made
                        // on the other two pages. Text fields are trimmed and coverUri is not; for
                        // example, a title of "  Foo " is stored as "Foo". section returns to Hub
                        // before the coroutine runs, so a failing update does not keep the user on
                        // this page.
                        Button(
                            onClick = {
                                scope.launch {
                                    // The copy starts from the work held by this instance, so any
                                    // column not listed here keeps that value. shelfShape is
                                    // passed separately rather than as part of the copy.
                                    updateWorkFullInfo(
                                        container.dramaRepository,
                                        work.copy(
                                            title = title.value.trim(),
                                            cv = cv.value.trim(),
                                            coverUri = coverUri.value,
                                            circle = circle.value.trim(),
                                            description = description.value.trim(),
                                            linkUrl = linkUrl.value.trim(),
                                            categoryId = categoryId.value,
                                        ),
                                        shelfShape.value,
                                    )
                                }
                                section.value = EditSection.Hub
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("保存")
                        }
                    }

                    // The favorite page has two modes. When workFav is present it shows the
                    // current folder, a row of move chips and a remove button. Otherwise it shows
                    // a folder picker and an add button.
                    EditSection.Favorite -> {
                        if (workFav != null) {
                            // The lookup falls back to "未分类" whenever workFav.folderId matches no
                            // loaded folder. For example, folderId 7 with folders [3, 5] shows
                            // "未分类", and so does a null folderId.
                            val folderName = folders.value
                                .firstOrNull { it.id == workFav.folderId }
                                ?.name ?: "未分类"
                            Text(
                                "已收藏 · 当前文件夹：${folderName}",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text("移动到", fontWeight = FontWeight.SemiBold)
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // "未分类" first, then each folder; a chip moves the favorite at once.
                                WorkFolderChips(workFav, container, library, chipOpacity, folders)(this)
                            }
                            // The lambda is rebuilt only when container, library or workFav
                            // changes. It runs on applicationScope, so the delete can continue
                            // after this screen leaves composition. section is not changed here,
                            // so the page stays on Favorite. It shows the add mode only once the
                            // caller supplies a new instance with a null workFav.
                            val onRemove: () -> Unit = remember(
                                container,
                                library,
                                workFav,
                            ) {
                                {
                                    container.applicationScope.launch {
                                        deleteFavorite(library, workFav)
                                    }
                                }
                            }
                            // The outlined style keeps removal visually weaker than the filled add
                            // button in the other mode.
                            OutlinedButton(
                                onClick = onRemove,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text("取消收藏")
                            }
                        } else {
                            // This mode is only reached while workFav is null. The folder picked
                            // below is held in favFolder until the add button is pressed.
                            Text(
                                "把这部作品加入收藏夹，方便在「收藏夹」里找到。",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text(
                                "选择文件夹",
                                fontWeight = FontWeight.SemiBold,
                            )
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // Tapping a chip only updates favFolder; nothing is written until
                                // 加入收藏 is pressed.
                                FavoriteFolderChips(chipOpacity, favFolder, folders)
                            }
                            // favFolder is read before the launch, so the coroutine uses the
                            // folder selected at tap time. A null selection is passed through to
                            // addWorkFavorite unchanged.
                            Button(
                                onClick = {
                                    val folderId = favFolder.value
                                    container.applicationScope.launch {
                                        addWorkFavorite(library, work, folderId)
                                    }
                                    section.value = EditSection.Hub
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text("加入收藏")
                            }
                        }
                    }

                    // Picking a chip here only changes categoryId in memory. The choice is stored
                    // by this page's save button, or by the save on Info or Shape.
                    EditSection.Category -> {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // "无分类" sets categoryId to null; a later save then stores the work
                            // with no category.
                            WorkCategoryChips(categoryId, chipOpacity, categories)(this)
                        }
                        // The text field takes the remaining width through weight(1f), leaving the
                        // add button at its natural size.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            OutlinedTextField(
                                value = newCat.value,
                                onValueChange = { v ->
                                    newCat.value = v
                                },
                                label = { Text("新分类") },
                                singleLine = true,
                                modifier = Modifier.weight(1f),
                            )
                            // The name is trimmed first, and a blank or whitespace-only name does
                            // nothing. For example, "  Drama " creates "Drama". newCat is cleared
                            // immediately, before createWorkCategory has finished.
                            OutlinedButton(onClick = {
                                val n = newCat.value.trim()
                                if (n.isNotEmpty()) {
                                    scope.launch {
                                        // The new id becomes the selection. It only reaches the work
                                        // row when a save button is pressed.
                                        createWorkCategory(container, n, categoryId)
                                    }
                                    newCat.value = ""
                                }
                            }) {
                                Text("添加")
                            }
                        }
                        // This builds the same copy as the Info save, so the chosen category is
                        // written together with any pending Info and Shape edits.
                        Button(
                            onClick = {
                                scope.launch {
                                    updateWorkFullInfo(
                                        container.dramaRepository,
                                        work.copy(
                                            title = title.value.trim(),
                                            cv = cv.value.trim(),
                                            coverUri = coverUri.value,
                                            circle = circle.value.trim(),
                                            description = description.value.trim(),
                                            linkUrl = linkUrl.value.trim(),
                                            categoryId = categoryId.value,
                                        ),
                                        shelfShape.value,
                                    )
                                }
                                section.value = EditSection.Hub
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("保存")
                        }
                    }

                    // The hint says this per-work shape applies only in the shuffled view; other
                    // views follow the global setting.
                    EditSection.Shape -> {
                        Text(
                            "用于「乱序」视图；其它视图按全局设置统一显示。",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Only values from SHELF_SHAPES can be chosen here. The stored value
                            // comes either from these or from shelfShape's initial value.
                            WorkShelfShapeChips(shelfShape, chipOpacity)(this)
                        }
                        // This is again the shared save; shelfShape.value travels as its own
                        // argument next to the copied work.
                        Button(
                            onClick = {
                                scope.launch {
                                    updateWorkFullInfo(
                                        container.dramaRepository,
                                        work.copy(
                                            title = title.value.trim(),
                                            cv = cv.value.trim(),
                                            coverUri = coverUri.value,
                                            circle = circle.value.trim(),
                                            description = description.value.trim(),
                                            linkUrl = linkUrl.value.trim(),
                                            categoryId = categoryId.value,
                                        ),
                                        shelfShape.value,
                                    )
                                }
                                section.value = EditSection.Hub
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("保存")
                        }
                    }

                    // The section receives every tag and the work's assigned chips as plain lists
                    // read during this composition. Its first callback hands back the selected tag
                    // ids and any new tag names.
                    EditSection.Tag -> {
                        WorkTagManagerSection(
                            tags.value,
                            workTags.value,
                            { selectedTagIds, newTagNames ->
                                container.applicationScope
                                    .launch {
                                        // The workTags State object itself is passed, not a
                                        // snapshot, so saveWorkTags reads whatever value the state
                                        // holds when it runs.
                                        saveWorkTags(selectedTagIds, newTagNames, workTags, library, work)
                                    }
                                // Like the other saves, this returns to Hub before saveWorkTags
                                // finishes. The second callback returns to Hub and writes nothing.
                                section.value = EditSection.Hub
                            },
                            { section.value = EditSection.Hub },
                        )
                    }

                    // The rating and text live in caller-owned states, so a half-written note
                    // survives leaving this page through the back button.
                    EditSection.Note -> {
                        // The rating is nullable; StarRatingRow's callback writes its value
                        // straight into noteRating.
                        StarRatingRow(
                            rating = noteRating.value,
                            onRatingChange = { r ->
                                noteRating.value = r
                            },
                        )
                        // minLines = 6 and the 160 dp minimum height keep the field tall even
                        // while the note is empty.
                        OutlinedTextField(
                            value = noteText.value,
                            onValueChange = { v ->
                                noteText.value = v
                            },
                            label = { Text("心得") },
                            minLines = 6,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 160.dp),
                        )
                        // noteText and noteRating are not remember keys. The lambda still sees
                        // their current values because it reads them through the MutableState
                        // objects at click time.
                        val onSave: () -> Unit = remember(
                            container,
                            library,
                            work,
                            section,
                        ) {
                            {
                                // Text and rating are copied before the launch because both states
                                // are cleared just below. Reading them inside the coroutine could
                                // pick up the cleared values. An empty text with a null rating is
                                // still passed to addWorkNote.
                                val text = noteText.value.trim()
                                val rv = noteRating.value
                                container.applicationScope.launch {
                                    addWorkNote(library, work, text, rv)
                                }
                                // Clearing both states means the next visit to this page starts
                                // with an empty form. This makes it a page for adding notes rather
                                // than editing an existing one.
                                noteText.value = ""
                                noteRating.value = null
                                section.value = EditSection.Hub
                            }
                        }
                        Button(
                            onClick = onSave,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("保存")
                        }
                    }

                    // Deletion needs the explicit confirm button on this page; the Hub row only
                    // opens it.
                    EditSection.Delete -> {
                        // The name shown comes from the work this instance was built with, not
                        // from the unsaved title state.
                        Text("确定删除「${work.title}」吗？该操作不可撤销。")
                        // Unlike the other pages, this action never sets section. Leaving the page
                        // is left to onDeleted and onDismiss once the delete returns.
                        val onDeleteConfirm: () -> Unit = remember(
                            scope,
                            container,
                            work,
                            onDeleted,
                            onDismiss,
                        ) {
                            {
                                // The row is deleted (its tracks cascade). onDeleted and onDismiss
                                // run only after the delete returns, and in that order. If scope
                                // is cancelled first, neither is called.
                                scope.launch {
                                    deleteWorkAndDismiss(container, work, onDeleted, onDismiss)
                                }
                            }
                        }
                        // The error container colour marks this as the one destructive button in
                        // the editor.
                        Button(
                            onClick = onDeleteConfirm,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.error,
                            ),
                        ) {
                            Text("删除")
                        }
                    }

                    // Hub only moves between pages and writes nothing. Its subtitles reflect
                    // pending in-memory state, so they can show choices that have not been saved
                    // yet.
                    EditSection.Hub -> {
                        // Each page-switch lambda is remembered against the section state object,
                        // so the same lambda instance is reused across recompositions while that
                        // object is unchanged.
                        val onInfo = remember(section) {
                            {
                                section.value = EditSection.Info
                            }
                        }
                        EditHubRow(
                            icon = Icons.Default.Edit,
                            title = "作品信息",
                            subtitle = "名称 / CV / 封面 / 社团 / 简介 / 链接",
                            onClick = onInfo,
                        )
                        val onFavorite = remember(section) {
                            {
                                section.value = EditSection.Favorite
                            }
                        }
                        // The subtitle branches on workFav, which only changes when a new instance
                        // is built, so it can lag behind a favorite add or removal that is still
                        // running.
                        EditHubRow(
                            icon = Icons.Default.Star,
                            title = "收藏",
                            subtitle = if (workFav != null) "已收藏" else "加入收藏夹",
                            onClick = onFavorite,
                        )
                        // The name comes from the pending categoryId, not the saved work. An id
                        // that matches no loaded category, such as 4 when only 1 and 2 exist,
                        // shows "无分类", just as null does.
                        val categoryName =
                            categories.value.firstOrNull { it.id == categoryId.value }?.name
                                ?: "无分类"
                        val onCategory = remember(section) {
                            {
                                section.value = EditSection.Category
                            }
                        }
                        EditHubRow(
                            icon = Icons.Default.Category,
                            title = "分类",
                            subtitle = categoryName,
                            onClick = onCategory,
                        )
                        val onShape = remember(section) {
                            {
                                section.value = EditSection.Shape
                            }
                        }
                        // The label shows the pending shelfShape, which may differ from the stored
                        // shape until it is saved.
                        EditHubRow(
                            icon = Icons.Default.Dashboard,
                            title = "书架形状",
                            subtitle = shapeLabel(shelfShape.value),
                            onClick = onShape,
                        )
                        val onTag = remember(section) {
                            {
                                section.value = EditSection.Tag
                            }
                        }
                        // The count comes from the work's assigned chips; for example, three chips
                        // show "已添加 3 个", and an empty list shows the prompt instead.
                        EditHubRow(
                            icon = Icons.Default.Sell,
                            title = "管理标签",
                            subtitle = if (workTags.value.isEmpty()) "给作品打标签" else "已添加 ${workTags.value.size} 个",
                            onClick = onTag,
                        )
                        val onNote = remember(section) {
                            {
                                section.value = EditSection.Note
                            }
                        }
                        // The subtitle is fixed because the note page always opens with an empty
                        // form.
                        EditHubRow(
                            icon = Icons.Default.StickyNote2,
                            title = "写感想",
                            subtitle = "记录评分与心得",
                            onClick = onNote,
                        )
                        val onDelete = remember(section) {
                            {
                                section.value = EditSection.Delete
                            }
                        }
                        // The empty subtitle and isDanger set this row apart; tapping it only
                        // opens the confirmation page.
                        EditHubRow(
                            icon = Icons.Default.Delete,
                            title = "删除作品",
                            subtitle = "",
                            onClick = onDelete,
                            isDanger = true,
                        )
                    }
                }
            }
        }
    }
}
