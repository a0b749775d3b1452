/*
 * Builds the work detail page from repository flows collected as Compose state: the work, its
 * tracks, tag chips, theme assets, categories, favourite folders, tags and favourites. Drafts for
 * the work editor and for one track are remembered MutableStates owned here. LaunchedEffects seed
 * them when a dialog opens, and they are passed by reference to WorkEditDialogContent or to the
 * track dialog, so edits persist across recompositions until saved. The header is bundled once in
 * HeaderArgs and turned into a list or grid header item according to the saveable layout mode. A
 * selecting flag and a selected id list drive multi-select; trackOnClick and trackOnLongClick
 * define the tap and long-press rules on those two states.
 */
package com.brarinex.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.documentfile.provider.DocumentFile
import coil.compose.AsyncImage
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.data.db.TrackEntity
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.data.repository.TagChip
import com.brarinex.app.data.repository.importSubtitle
import com.brarinex.app.model.DetailLayoutMode
import com.brarinex.app.subtitle.recognizeTrackSubtitles
import com.brarinex.app.ui.components.CropImagePicker
import com.brarinex.app.ui.components.GlassCardLong
import com.brarinex.app.ui.components.SettingsSheet
import com.brarinex.app.ui.components.TagPillView
import com.brarinex.app.ui.components.glassContainerColor
import com.brarinex.app.ui.components.rememberCropPicker
import com.brarinex.app.ui.components.rememberThemeEditor
import kotlinx.coroutines.launch

/**
 * 作品详情：头部（封面、标题、CV、音轨数、标签、主题的详情背景）与音轨（列表或 CD 网格）。
 * 点音轨播放；长按进入多选，选中的音轨可加入播放队列；音轨的「更多」可改标题/CV/封面、删除、导入字幕。
 * 「编辑」打开 WorkEditDialogContent。
 */
@Composable
fun WorkDetailScreen(
    workId: Long,
    container: AppContainer,
    appliedTheme: AppliedTheme,
    onNavigateToPlayer: (Long) -> Unit,
    onBack: () -> Unit,
) {
    val repository = container.dramaRepository
    val library = container.libraryRepository
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on workId, so the flow is rebuilt only when the work changes; the value is null until
    // the first emission.
    val work = remember(workId) { repository.observeWork(workId) }.collectAsState(null)
    val tracks = remember(workId) { repository.observeTracksForWork(workId) }.collectAsState(emptyList())
    // Holds the chips for all works; the next line picks this work's chips, which are empty when
    // it has none.
    val tagMap by remember { library.observeWorkTagChips() }.collectAsState(emptyMap())
    val tags = tagMap[workId].orEmpty()
    val assets by remember { container.themeRepository.observeAssets() }.collectAsState(emptyList())
    // Resolves to a uri only when the theme names an asset id and that id is present in the asset
    // list; otherwise it is null and the header draws no background image.
    val detailHeaderBackgroundUri = appliedTheme.config.detailHeaderBackgroundAssetId
        ?.let { id -> assets.firstOrNull { it.id == id }?.uri }
    val categories = remember { repository.observeCategories() }.collectAsState(emptyList())
    val folders = remember { library.observeFavoriteFolders() }.collectAsState(emptyList())
    val allTags = remember { library.observeTags() }.collectAsState(emptyList())
    val workTags = remember(workId) { library.observeTagsForWorkTarget(workId) }.collectAsState(emptyList())
    val favorites by remember { library.observeFavorites() }.collectAsState(emptyList())
    // The first favourite of type "Work" for this work, or null when the work is not favourited.
    val workFav = favorites.firstOrNull { it.type == "Work" && it.workId == workId }

    // Either flag opens the edit dialog; the tags flag makes it start on the tag section.
    val editingWorkInfo = remember { mutableStateOf(false) }
    val editingWorkTags = remember { mutableStateOf(false) }
    val showPlaybackSettings = remember { mutableStateOf(false) }
    val section = remember { mutableStateOf(EditSection.Hub) }
    // The drafts from here on are overwritten from the stored work each time the dialog opens (see
    // the effect below); edits stay in them until the dialog saves.
    val title = remember { mutableStateOf("") }
    val cv = remember { mutableStateOf("") }
    val circle = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val linkUrl = remember { mutableStateOf("") }
    val coverUri = remember { mutableStateOf<String?>(null) }
    val categoryId = remember { mutableStateOf<Long?>(null) }
    val shelfShape = remember { mutableStateOf("") }
    val favFolder = remember { mutableStateOf<Long?>(null) }
    val newCat = remember { mutableStateOf("") }
    val noteText = remember { mutableStateOf("") }
    val noteRating = remember { mutableStateOf<Int?>(null) }

    val selecting = remember { mutableStateOf(false) }
    // A snapshot list, so adding or removing ids recomposes the count in the top bar and the
    // checkboxes.
    val selected = remember { mutableStateListOf<Long>() }
    // A non-null value shows the track dialog; the three track drafts below are seeded from it by
    // the second LaunchedEffect.
    val actionTrack = remember { mutableStateOf<TrackEntity?>(null) }
    val trackTitle = remember { mutableStateOf("") }
    val trackCv = remember { mutableStateOf("") }
    // An empty string, not null, stands for "no cover" in this draft.
    val trackCover = remember { mutableStateOf("") }
    // Saved across recreation, so the chosen list or grid layout survives a configuration change.
    var layout by rememberSaveable { mutableStateOf(DetailLayoutMode.List) }
    // The last result message; null hides the line under the top bar.
    var status by remember { mutableStateOf<String?>(null) }

    // From the header the picked cover is saved at once; inside the edit dialog it waits for 保存.
    val coverPicker = rememberCropPicker { uri ->
        scope.launch {
            // Runs before the save below, which reads coverUri.value afterwards.
            importWorkCover(container, uri, coverUri)
            val w = work.value
            if (!editingWorkInfo.value && w != null) {
                // Saves the stored work with only the cover replaced, so unsaved drafts of other
                // fields are not written here.
                updateWorkFullInfo(repository, w.copy(coverUri = coverUri.value), w.shelfShape)
            }
        }
    }
    // The imported cover only goes into the track draft; it is stored when the track dialog's 保存
    // runs.
    val trackCoverPicker = rememberCropPicker { uri -> scope.launch { importTrackCover(container, uri, trackCover) } }
    // Records which track the subtitle picker was opened for, because the result callback receives
    // only a uri.
    val subtitleTarget = remember { mutableStateOf<TrackEntity?>(null) }
    // OpenDocument delivers null when the user cancels, so nothing is imported in that case.
    val subtitlePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val target = subtitleTarget.value
        if (uri != null && target != null) {
            scope.launch {
                // A thrown error and a null DocumentFile both end up as the failure message.
                status = runCatching {
                    val file = DocumentFile.fromSingleUri(context, uri) ?: error("unreadable")
                    repository.importSubtitle(file, target.id)
                    "已为「${target.title}」导入字幕"
                }.getOrElse { "字幕导入失败：${it.message}" }
            }
        }
    }

    // The dialog starts from the stored work each time it opens; the tag button opens its page.
    val editing = editingWorkInfo.value || editingWorkTags.value
    // Keyed on editing, so it runs only when the dialog opens or closes. Closing resets nothing,
    // and switching between info and tags while the dialog is open does not run it again. Example:
    // setting editingWorkTags from the header seeds the drafts and starts on EditSection.Tag.
    LaunchedEffect(editing) {
        val w = work.value
        if (editing && w != null) {
            title.value = w.title
            cv.value = w.cv
            circle.value = w.circle
            description.value = w.description
            linkUrl.value = w.linkUrl
            coverUri.value = w.coverUri
            categoryId.value = w.categoryId
            shelfShape.value = w.shelfShape
            // The folder choice is cleared on every opening instead of being taken from the work.
            favFolder.value = null
            section.value = if (editingWorkTags.value) EditSection.Tag else EditSection.Hub
        }
    }
    // Runs whenever a different track is set; setting it back to null leaves the drafts as they
    // are.
    LaunchedEffect(actionTrack.value) {
        actionTrack.value?.let {
            trackTitle.value = it.title
            trackCv.value = it.cv
            // A null cover becomes "" to match the draft's empty-means-none rule.
            trackCover.value = it.coverUri.orEmpty()
        }
    }

    // Opens the player at the first track in the current list order; with no tracks it does
    // nothing.
    val playAll: () -> Unit = { tracks.value.firstOrNull()?.let { onNavigateToPlayer(it.id) } }
    // Holds State objects rather than their values, so the header reads the current work and
    // tracks when it composes.
    val headerArgs = HeaderArgs(
        tags, appliedTheme, detailHeaderBackgroundUri, coverPicker, playAll, work, tracks,
        editingWorkInfo, editingWorkTags, showPlaybackSettings,
    )
    val opacity = appliedTheme.config.shelfCardOpacity

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            if (selecting.value) {
                Text("已选 ${selected.size} 首", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                TextButton(
                    enabled = selected.isNotEmpty(),
                    onClick = {
                        val chosen = tracks.value.filter { it.id in selected }
                        scope.launch {
                            // The call returns a callable that is invoked at once inside the
                            // coroutine; the status message is set only after it returns.
                            AddChosenTracksToQueue(chosen, repository, workId)()
                            status = "已加入播放队列：${chosen.size} 首"
                        }
                        selected.clear()
                        selecting.value = false
                    },
                ) { Text("加入队列") }
                TextButton(onClick = { selected.clear(); selecting.value = false }) { Text("取消") }
            } else {
                Text(
                    work.value?.title.orEmpty(),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Toggles between the two layouts; the icon shows the layout that a tap will
                // switch to.
                IconButton(onClick = { layout = if (layout == DetailLayoutMode.List) DetailLayoutMode.Cd else DetailLayoutMode.List }) {
                    if (layout == DetailLayoutMode.List) Icon(Icons.Default.GridView, "网格视图")
                    else Icon(Icons.AutoMirrored.Filled.ViewList, "列表视图")
                }
            }
        }
        // The message stays until another action replaces it.
        status?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(horizontal = 16.dp))
        }
        if (layout == DetailLayoutMode.List) {
            LazyColumn(Modifier.fillMaxWidth().weight(1f), contentPadding = PaddingValues(bottom = 96.dp)) {
                // The string key "header" cannot clash with the track rows, which are keyed by
                // Long ids.
                item(key = "header") { with(headerArgs.list()) { Content() } }
                items(tracks.value, key = { it.id }) { track ->
                    GlassCardLong(
                        opacity,
                        onClick = TrackClickInList(track, onNavigateToPlayer, selecting, selected),
                        onLongClick = TrackLongClickInList(track, selected, selecting),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
                            // A null onCheckedChange makes the checkbox display-only; the card's
                            // click handles toggling.
                            if (selecting.value) Checkbox(checked = track.id in selected, onCheckedChange = null)
                            // Falls back to the work's cover when the track has none; when both
                            // are null, TrackCover shows a note icon.
                            TrackCover(track.coverUri ?: work.value?.coverUri, Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)))
                            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                                Text(track.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // Joins CV and duration and drops blank parts. Examples: CV ""
                                // with 185000 ms gives "3:05"; CV "A" with 0 ms gives "A".
                                Text(
                                    listOf(track.cv, formatDuration(track.durationMillis)).filter { it.isNotBlank() }.joinToString(" · "),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            IconButton(onClick = TrackActionInList(track, actionTrack)) { Icon(Icons.Default.MoreVert, "更多") }
                        }
                    }
                }
            }
        } else {
            // Fits as many columns as a minimum width of 140dp allows.
            LazyVerticalGrid(GridCells.Adaptive(140.dp), Modifier.fillMaxWidth().weight(1f), contentPadding = PaddingValues(8.dp, 0.dp, 8.dp, 96.dp)) {
                // Spans the full row width, so the header is not squeezed into one cell.
                item(key = "header", span = { GridItemSpan(maxLineSpan) }) { with(headerArgs.grid()) { Content() } }
                items(tracks.value, key = { it.id }) { track ->
                    GlassCardLong(
                        opacity,
                        onClick = TrackClickInGrid(track, onNavigateToPlayer, selecting, selected),
                        onLongClick = TrackLongClickInGrid(track, selected, selecting),
                        modifier = Modifier.padding(4.dp),
                    ) {
                        Box {
                            // Made square before it is clipped to a circle; the padding sits
                            // inside the cell and outside the clipped image.
                            TrackCover(track.coverUri ?: work.value?.coverUri, Modifier.fillMaxWidth().aspectRatio(1f).padding(12.dp).clip(CircleShape))
                            // Drawn after the cover in the Box, so the checkbox overlays its
                            // top-start corner.
                            if (selecting.value) Checkbox(checked = track.id in selected, onCheckedChange = null)
                        }
                        Text(track.title, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(8.dp))
                    }
                }
            }
        }
    }

    // The dialog needs the stored work, so it does not open before the work flow has emitted.
    val w = work.value
    if (editing && w != null) {
        // Clears both flags, so editing becomes false and the seeding effect sees the dialog
        // close.
        val onDismiss = { editingWorkInfo.value = false; editingWorkTags.value = false }
        // Turning off the platform width lets the full-size Surface cover the whole screen.
        Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
                WorkEditDialogContent(
                    back = { if (section.value == EditSection.Hub) onDismiss() else section.value = EditSection.Hub },
                    section = section, workFav = workFav, picker = coverPicker, scope = scope, container = container,
                    work = w, library = library, workTags = workTags, onDeleted = onBack, onDismiss = onDismiss,
                    categories = categories, categoryId = categoryId, shelfShape = shelfShape, coverUri = coverUri,
                    title = title, cv = cv, circle = circle, description = description, linkUrl = linkUrl,
                    favFolder = favFolder, chipOpacity = appliedTheme.config.settingsCardOpacity, folders = folders,
                    newCat = newCat, tags = allTags, noteRating = noteRating, noteText = noteText,
                )()
            }
        }
    }

    if (showPlaybackSettings.value) {
        // Remembered only while the sheet is shown, so its state is discarded when the sheet
        // closes.
        val editor = rememberThemeEditor(container, appliedTheme)
        SettingsSheet("播放设置", { showPlaybackSettings.value = false }, appliedTheme.config.settingsCardOpacity) {
            PlaybackBehaviorContent(editor.cfg, editor)()
        }
    }

    actionTrack.value?.let { track ->
        val dismiss = { actionTrack.value = null }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("编辑音轨") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(trackTitle.value, { trackTitle.value = it }, label = { Text("标题") }, singleLine = true)
                    OutlinedTextField(trackCv.value, { trackCv.value = it }, label = { Text("CV") }, singleLine = true)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (trackCover.value.isNotEmpty()) TrackCover(trackCover.value, Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)))
                        OutlinedButton(onClick = { trackCoverPicker.pick(1f, false, "image/*") }) { Text("选择封面") }
                        // Clearing sets the draft to "", so saving passes an empty cover.
                        if (trackCover.value.isNotEmpty()) TextButton(onClick = { trackCover.value = "" }) { Text("清除") }
                    }
                    // The target is stored before the picker opens because the result arrives
                    // later in the callback above; this dialog closes right away.
                    OutlinedButton(onClick = {
                        subtitleTarget.value = track
                        subtitlePicker.launch(arrayOf("*/*"))
                        dismiss()
                    }) { Text("导入字幕") }
                    // The dialog closes and a progress message appears before recognition starts;
                    // the value it returns is shown in the success message.
                    OutlinedButton(onClick = {
                        dismiss()
                        status = "正在识别「${track.title}」…"
                        scope.launch {
                            status = runCatching { recognizeTrackSubtitles(container, track) }
                                .fold({ "已为「${track.title}」识别 $it 行字幕" }, { "识别失败：${it.message}" })
                        }
                    }) { Text("识别字幕") }
                    // Delete and save get dismiss as an argument instead of calling it here, so
                    // closing the dialog is left to those calls.
                    TextButton(onClick = { scope.launch { deleteTrackAction(container, track, dismiss) } }) {
                        Text("删除音轨", color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                Button(onClick = { scope.launch { saveTrackEdits(container, track, dismiss, trackTitle, trackCv, trackCover) } }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("取消") } },
        )
    }
}

/** The header's inputs, handed to the list or grid header item. */
private class HeaderArgs(
    val tags: List<TagChip>,
    val appliedTheme: AppliedTheme,
    val detailHeaderBackgroundUri: String?,
    val coverPicker: CropImagePicker,
    val playAll: () -> Unit,
    val work: State<DramaWorkEntity?>,
    val tracks: State<List<TrackEntity>>,
    val editingWorkInfo: MutableState<Boolean>,
    val editingWorkTags: MutableState<Boolean>,
    val showPlaybackSettings: MutableState<Boolean>,
) {
    /**
     * Both builders take the same arguments; only the header item type differs between list and
     * grid.
     */
    fun list() = DetailHeaderListItem(
        tags, appliedTheme, detailHeaderBackgroundUri, coverPicker, playAll, work, tracks,
        editingWorkInfo, editingWorkTags, showPlaybackSettings,
    )

    fun grid() = DetailHeaderGridItem(
        tags, appliedTheme, detailHeaderBackgroundUri, coverPicker, playAll, work, tracks,
        editingWorkInfo, editingWorkTags, showPlaybackSettings,
    )
}

/** 详情页头部：封面（点按换封面）、标题、CV、社团、音轨数、简介、标签与操作按钮。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DetailHeader(
    work: DramaWorkEntity?,
    trackCount: Int,
    tags: List<TagChip>,
    themeConfig: SerializableThemeConfig,
    detailHeaderBackgroundUri: String?,
    onPickCover: () -> Unit,
    onEditInfo: () -> Unit,
    onEditTags: () -> Unit,
    onPlayAll: () -> Unit,
    onPlaybackSettings: () -> Unit,
) {
    // The clip is applied to the Box, so the background image is cut to the rounded corners as
    // well.
    Box(Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(20.dp))) {
        if (detailHeaderBackgroundUri != null) {
            // matchParentSize lets the image fill the header without changing its measured size.
            AsyncImage(model = detailHeaderBackgroundUri, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize())
        }
        Column(
            Modifier.fillMaxWidth().background(glassContainerColor(themeConfig.shelfCardOpacity)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Tapping always calls onPickCover, so an existing cover gets replaced.
                Box(
                    Modifier.size(120.dp).clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant).clickable(onClick = onPickCover),
                    contentAlignment = Alignment.Center,
                ) {
                    if (work?.coverUri != null) {
                        AsyncImage(model = work.coverUri, contentDescription = "封面", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    } else {
                        Icon(Icons.Default.AddPhotoAlternate, "选择封面")
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(work?.title.orEmpty(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // Hidden when the work is null or its CV is blank; the same rule applies to
                    // the circle and description lines.
                    if (!work?.cv.isNullOrBlank()) Text("CV：${work?.cv}", style = MaterialTheme.typography.bodyMedium)
                    if (!work?.circle.isNullOrBlank()) Text(work?.circle.orEmpty(), style = MaterialTheme.typography.bodySmall)
                    Text("$trackCount 个音轨", style = MaterialTheme.typography.bodySmall)
                }
            }
            if (!work?.description.isNullOrBlank()) {
                Text(work?.description.orEmpty(), style = MaterialTheme.typography.bodySmall, maxLines = 4, overflow = TextOverflow.Ellipsis)
            }
            if (tags.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each chip is drawn with its own color and style fields, with no fallback
                    // colour.
                    tags.forEach { TagPillView(it.name, it.color, it.iconUri, it.style) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Button(onClick = onPlayAll) {
                    Icon(Icons.Default.PlayArrow, null)
                    Text("播放全部")
                }
                IconButton(onClick = onEditInfo) { Icon(Icons.Default.Edit, "编辑") }
                IconButton(onClick = onEditTags) { Icon(Icons.Default.Sell, "标签") }
                IconButton(onClick = onPlaybackSettings) { Icon(Icons.Default.Tune, "播放设置") }
            }
        }
    }
}

/**
 * Shows a music-note icon for both null and "", so the track draft's empty-string convention also
 * means no cover here.
 */
@Composable
private fun TrackCover(uri: String?, modifier: Modifier) {
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
        if (uri.isNullOrEmpty()) Icon(Icons.Default.MusicNote, null)
        else AsyncImage(model = uri, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
    }
}

/**
 * Minutes are not wrapped into hours. Examples: 185000 ms gives "3:05", 3725000 ms gives "62:05",
 * and 0 or less gives "", which the list's join drops.
 */
private fun formatDuration(ms: Long): String =
    if (ms <= 0) "" else "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

/** Tap: in selection mode toggles the track (leaving the mode when none is left), else plays it. */
internal fun trackOnClick(
    track: TrackEntity,
    onTrackClick: (Long) -> Unit,
    selecting: MutableState<Boolean>,
    selected: SnapshotStateList<Long>,
) {
    // Outside selection mode, a tap plays the track.
    if (!selecting.value) return onTrackClick(track.id)
    // remove returns false when the id is absent, so this toggles the id. Example: with [3]
    // selected, tapping track 3 empties the list and the next line leaves selection mode.
    if (!selected.remove(track.id)) selected.add(track.id)
    if (selected.isEmpty()) selecting.value = false
}

/** Long press enters selection mode with the track selected. */
internal fun trackOnLongClick(track: TrackEntity, selected: SnapshotStateList<Long>, selecting: MutableState<Boolean>) {
    selecting.value = true
    // The guard prevents a duplicate id; a long press on a track that is already selected keeps it
    // selected instead of toggling it.
    if (track.id !in selected) selected.add(track.id)
}
