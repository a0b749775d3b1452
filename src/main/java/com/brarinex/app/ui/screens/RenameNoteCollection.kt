/*
 * Renames a collection through the repository, passing the whole entity rather than only its id.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.db.NoteCollectionEntity
import com.brarinex.app.data.repository.LibraryRepository

internal suspend fun renameNoteCollection(repository: LibraryRepository, collection: NoteCollectionEntity, name: String) =
    repository.renameNoteCollection(collection, name)
