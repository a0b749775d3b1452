/*
 * Deletes a note collection through the repository, passing only its id.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.db.NoteCollectionEntity
import com.brarinex.app.data.repository.LibraryRepository

internal suspend fun deleteNoteCollection(repository: LibraryRepository, collection: NoteCollectionEntity) =
    repository.deleteNoteCollection(collection.id)
