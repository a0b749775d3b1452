package com.brarinex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.brarinex.app.data.db.NoteEntity

// Adds the note to the selection, or removes it if it is already selected.
internal fun NoteSelectionToggle(note: NoteEntity, selectedNoteIds: MutableState<List<Long>>): () -> Unit =
    {
        selectedNoteIds.value =
            if (selectedNoteIds.value.contains(note.id)) selectedNoteIds.value - note.id else selectedNoteIds.value + note.id
    }
