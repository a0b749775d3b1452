/*
 * Shows the notes screen: notes with ratings, filtered to all notes or one collection and ordered
 * by sortNotes, with a selection mode for adding notes to a collection and dialogs for collections
 * and for editing or deleting notes. Notes, collections, assignments and first-track ids come from
 * repository flows, and each note's target is resolved by produceState; screen choices are
 * remembered locals, and each dialog shows while its boolean or nullable flag is set. Writes run
 * in this composition's coroutine scope, the lists change when the flows emit again, and tapping a
 * note opens the player at the pair notePlayerTarget returns.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.NoteCollectionEntity
import com.brarinex.app.data.db.NoteEntity
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.data.repository.ResolvedTarget
import com.brarinex.app.ui.components.GlassCardLong
import com.brarinex.app.ui.components.MenuEntry
import com.brarinex.app.ui.components.OverflowMenu
import kotlinx.coroutines.launch

/**
 * 感想集：感想及其评分，可按时间 / 作品 / 评分排序；合集的新建、重命名、删除、加入与移出；长按进入多选，
 * 点按切换选中；编辑与删除感想；点按感想打开它的作品或音轨（从 0 开始播放）。
 */
@Composable
fun NotesScreen(container: AppContainer, appliedTheme: AppliedTheme, onNavigateToPlayer: (workId: Long, trackId: Long) -> Unit) {
    val library = container.libraryRepository
    // Tied to this composition, so work still running when the screen leaves is cancelled.
    val scope = rememberCoroutineScope()
    val notes by library.observeNotesByTime().collectAsState(initial = emptyList())
    val collections by library.observeNoteCollections().collectAsState(initial = emptyList())
    val collectionAssignments by library.observeNoteCollectionAssignments().collectAsState(initial = emptyList())
    // Looked up by work id in notePlayerTarget.
    val firstTrackIds by container.dramaRepository.observeFirstTrackIds().collectAsState(initial = emptyMap())
    // Each note's target (title, work, track), looked up again whenever the notes change.
    val targets by produceState(emptyMap<Long, ResolvedTarget>(), notes) {
        // Targets are resolved one note at a time, all of them again on every notes change; a new
        // notes list cancels a running pass, and until the first pass ends the map is empty, so
        // rows show no overline and open only through their own ids.
        value = notes.associate { it.id to library.resolveTarget(it.targetType, it.targetId) }
    }
    // Plain remember: sort, selection and the chosen collection reset when the screen leaves
    // composition.
    var sort by remember { mutableStateOf(NoteSort.Time) }
    val selecting = remember { mutableStateOf(false) }
    val selectedNoteIds = remember { mutableStateOf<List<Long>>(emptyList()) }
    // 0 = all notes; ids of stored collections start at 1.
    val selectedCollectionId = remember { mutableStateOf(0L) }
    // Null when the chosen id is 0 or names a collection that no longer exists; both cases show
    // all notes, with 全部 selected.
    val collection = collections.firstOrNull { it.id == selectedCollectionId.value }
    var creatingCollection by remember { mutableStateOf(false) }
    var renamingCollection by remember { mutableStateOf<NoteCollectionEntity?>(null) }
    var deletingCollection by remember { mutableStateOf<NoteCollectionEntity?>(null) }
    var addingToCollection by remember { mutableStateOf(false) }
    var editingNote by remember { mutableStateOf<NoteEntity?>(null) }
    var deletingNote by remember { mutableStateOf<NoteEntity?>(null) }
    val opacity = appliedTheme.config.shelfCardOpacity

    // For a collection, the assigned note ids become a set and notes are filtered against it in
    // their time order before sorting; for example, assignments for notes 3 and 8 keep just those
    // two notes.
    val shown = sortNotes(
        if (collection == null) notes
        else collectionAssignments.filter { it.collectionId == collection.id }.map { it.noteId }.toSet().let { ids -> notes.filter { it.id in ids } },
        sort,
    )

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("感想集", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            // listOfNotNull drops the rename and delete entries while no collection is chosen.
            OverflowMenu(
                listOfNotNull(
                    MenuEntry.Item("新建合集", Icons.Default.Add) { creatingCollection = true },
                    collection?.let { MenuEntry.Item("重命名合集", Icons.Default.Edit) { renamingCollection = it } },
                    collection?.let { MenuEntry.Item("删除合集", Icons.Default.Delete, danger = true) { deletingCollection = it } },
                ),
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            NoteSort.entries.forEach { s -> ThemedChoiceChip(opacity, sort == s, { sort = s }, s.label) }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ThemedChoiceChip(opacity, collection == null, { selectedCollectionId.value = 0L }, "全部")
            collections.forEach { c -> ThemedChoiceChip(opacity, collection?.id == c.id, { selectedCollectionId.value = c.id }, c.name) }
        }
        // The bar shows only while selecting; 加入合集 is disabled with nothing selected, and 完成
        // leaves selection mode and clears the chosen ids.
        if (selecting.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("已选 ${selectedNoteIds.value.size} 条", Modifier.weight(1f))
                TextButton(onClick = { addingToCollection = true }, enabled = selectedNoteIds.value.isNotEmpty()) { Text("加入合集") }
                TextButton(onClick = { selecting.value = false; selectedNoteIds.value = emptyList() }) { Text("完成") }
            }
        }
        if (shown.isEmpty()) Text("还没有感想", color = MaterialTheme.colorScheme.onSurfaceVariant)
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keyed by note id so row state follows a note as the sort order changes.
            items(shown, key = { it.id }) { note ->
                val target = targets[note.id]
                // The trailing Unit makes this a () -> Unit like the other onClick branch; when
                // notePlayerTarget returns null the tap does nothing.
                val open = {
                    notePlayerTarget(note, target, firstTrackIds)?.let { (workId, trackId) -> onNavigateToPlayer(workId, trackId) }
                    Unit
                }
                // While selecting, a tap goes to NoteSelectionToggle instead of opening the note;
                // the long click is NoteSelectionStart in both modes.
                GlassCardLong(
                    opacity,
                    onClick = if (selecting.value) NoteSelectionToggle(note, selectedNoteIds) else open,
                    onLongClick = NoteSelectionStart(note, selecting, selectedNoteIds),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The overline waits for the note's target to resolve, the star line appears
                    // only for rated notes, and in selection mode the checkbox runs the same
                    // toggle as a tap. 移出合集 is offered only while a collection is shown.
                    ListItem(
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                        overlineContent = target?.let { { Text("${it.typeLabel} · ${it.title}", maxLines = 1, overflow = TextOverflow.Ellipsis) } },
                        headlineContent = { Text(note.content, maxLines = 3, overflow = TextOverflow.Ellipsis) },
                        supportingContent = note.rating?.let { { Text(ratingStars(it), color = MaterialTheme.colorScheme.primary) } },
                        leadingContent = if (selecting.value) {
                            { Checkbox(note.id in selectedNoteIds.value, onCheckedChange = { NoteSelectionToggle(note, selectedNoteIds)() }) }
                        } else null,
                        trailingContent = {
                            OverflowMenu(
                                listOfNotNull(
                                    MenuEntry.Item("编辑", Icons.Default.Edit) { editingNote = note },
                                    collection?.let { MenuEntry.Item("移出合集", Icons.Default.RemoveCircleOutline, onClick = RemoveNoteAction(scope, library, it, note)) },
                                    MenuEntry.Item("删除", Icons.Default.Delete, danger = true) { deletingNote = note },
                                ),
                                Modifier.semantics { contentDescription = "管理 ${note.content}" },
                            )
                        },
                    )
                }
            }
        }
    }

    if (creatingCollection) {
        // selectedCollectionId is handed to createNoteCollection as well, so that call can change
        // which collection is shown.
        NameDialog("新建合集", "", { creatingCollection = false }) { name ->
            scope.launch { createNoteCollection(library, name, selectedCollectionId) }
        }
    }
    renamingCollection?.let { c ->
        NameDialog("重命名合集", c.name, { renamingCollection = null }) { name ->
            scope.launch { renameNoteCollection(library, c, name) }
        }
    }
    deletingCollection?.let { c ->
        ConfirmDialog("删除合集「${c.name}」？其中的感想不会被删除。", { deletingCollection = null }) {
            // Switches to all notes at once, before the deletion runs, so the screen does not keep
            // the deleted collection's id.
            selectedCollectionId.value = 0L
            scope.launch { deleteNoteCollection(library, c) }
        }
    }
    deletingNote?.let { n ->
        ConfirmDialog("删除这条感想？", { deletingNote = null }) { scope.launch { deleteNote(library, n) } }
    }
    if (addingToCollection) {
        // No confirm button: tapping a collection closes the dialog at once, and selection mode
        // ends only after addNotesToCollection returns.
        AlertDialog(
            onDismissRequest = { addingToCollection = false },
            title = { Text("加入合集") },
            text = {
                Column {
                    if (collections.isEmpty()) Text("还没有合集，先在 ⋮ 中新建")
                    collections.forEach { c ->
                        TextButton(onClick = {
                            addingToCollection = false
                            scope.launch {
                                addNotesToCollection(library, selectedNoteIds, c.id)
                                selecting.value = false
                                selectedNoteIds.value = emptyList()
                            }
                        }) { Text("「${c.name}」") }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { addingToCollection = false }) { Text("取消") } },
        )
    }
    editingNote?.let { n ->
        val content = remember(n) { mutableStateOf(n.content) }
        val rating = remember(n) { mutableStateOf(n.rating) }
        // 保存 closes the dialog first and then saves the typed text and the chosen rating, which
        // may be null.
        AlertDialog(
            onDismissRequest = { editingNote = null },
            title = { Text("编辑感想") },
            text = {
                Column {
                    StarRatingRow(rating.value) { rating.value = it }
                    OutlinedTextField(content.value, { content.value = it }, label = { Text("感想") }, minLines = 3, modifier = Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    editingNote = null
                    scope.launch { saveNoteEdit(library, n, content.value, rating.value) }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editingNote = null }) { Text("取消") } },
            properties = FieldDialogProperties,
        )
    }
}

/**
 * Dialogs holding a text field size themselves (AlertDialog keeps its own width limits) instead of
 * taking the platform's default width: under Robolectric with a window wider than 320dp, a text
 * field in a platform-width dialog never lets Compose go idle (robolectric/robolectric#8460).
 */
private val FieldDialogProperties = DialogProperties(usePlatformDefaultWidth = false)

/** One text field; 确定 hands the typed text on as it is (the repository decides what a blank name means). */
@Composable
private fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Remembered without a key, so initial is read only when the dialog enters composition; each
    // time it is shown again it starts from initial.
    val name: MutableState<String> = remember { mutableStateOf(initial) }
    // 确定 calls onDismiss before onConfirm, so the caller's flag is cleared first.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(name.value, { name.value = it }, label = { Text("合集名称") }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onDismiss(); onConfirm(name.value) }) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        properties = FieldDialogProperties,
    )
}

@Composable
private fun ConfirmDialog(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Has no title; the confirm button always reads 删除, and it clears the caller's flag before
    // running onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(text) },
        confirmButton = { TextButton(onClick = { onDismiss(); onConfirm() }) { Text("删除") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * Time: newest edit first. Work: grouped by work (notes without a work last), newest first within a
 * work. Rating: highest first, unrated last, newest first among equals.
 */
internal fun sortNotes(notes: List<NoteEntity>, sort: NoteSort): List<NoteEntity> {
    // sortedWith is stable, so the Work and Rating orders keep newest-first among equal keys, and
    // works are ordered by ascending work id, not title. Example: A (work 2, time 5), B (work 1,
    // time 3) and C (no work, time 9) sort by time as C, A, B and by work as B, A, C; ratings 3,
    // none and 5 sort as 5, 3, none.
    val byTime = notes.sortedByDescending { it.updatedAt }
    return when (sort) {
        NoteSort.Time -> byTime
        NoteSort.Work -> byTime.sortedWith(compareBy(nullsLast()) { it.workId })
        NoteSort.Rating -> byTime.sortedWith(compareBy(nullsLast(reverseOrder())) { it.rating })
    }
}

/**
 * The (workId, trackId) a note opens in the player: its own ids, else its resolved target's; a note
 * on a whole work opens the work's first track. Null when no track can be found.
 */
internal fun notePlayerTarget(note: NoteEntity, target: ResolvedTarget?, firstTrackIds: Map<Long, Long>): Pair<Long, Long>? {
    // Ids may mix sources: a note with a trackId but no workId takes its work id from the target.
    // Example: no ids on the note, target work 4 with no track, and firstTrackIds {4 to 10} give
    // (4, 10).
    val workId = note.workId ?: target?.workId ?: return null
    val trackId = note.trackId ?: target?.trackId ?: firstTrackIds[workId] ?: return null
    return workId to trackId
}
