/*
 * Forwards a request to remove a note from a collection, by ids, to the repository.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.repository.LibraryRepository

suspend fun removeNoteFromCollection(repository: LibraryRepository, collectionId: Long, noteId: Long) =
    repository.removeNoteFromCollection(collectionId, noteId)
