/*
 * Deletes a note through the repository, identified only by the entity's id.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.db.NoteEntity
import com.brarinex.app.data.repository.LibraryRepository

internal suspend fun deleteNote(repository: LibraryRepository, note: NoteEntity) =
    repository.deleteNote(note.id)
