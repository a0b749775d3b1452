/*
 * Saves an edited note through the repository's add call.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.db.NoteEntity
import com.brarinex.app.data.repository.LibraryRepository

/**
 * The copy keeps the note's id and other fields and sets new content, rating (possibly null) and
 * current epoch milliseconds.
 */
internal suspend fun saveNoteEdit(repository: LibraryRepository, note: NoteEntity, content: String, rating: Int?) =
    repository.addNote(
        note.copy(
            content = content,
            rating = rating,
            updatedAt = System.currentTimeMillis()
        )
    )
