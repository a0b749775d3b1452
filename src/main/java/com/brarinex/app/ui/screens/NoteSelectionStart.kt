/*
 * Builds a handler that turns on selection mode and adds the note's id if it is absent.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.brarinex.app.data.db.NoteEntity

/**
 * Example: selection [3] with note 5 becomes [3, 5], while note 3 leaves [3].
 */
internal fun NoteSelectionStart(note: NoteEntity, selecting: MutableState<Boolean>, selectedNoteIds: MutableState<List<Long>>): () -> Unit =
    {
        selecting.value = true
        if (!selectedNoteIds.value.contains(note.id)) selectedNoteIds.value = selectedNoteIds.value + note.id
    }
