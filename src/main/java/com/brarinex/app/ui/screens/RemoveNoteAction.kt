/*
 * Builds a non-suspending callback that removes one note from one collection by launching a
 * coroutine in the given scope.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.db.NoteCollectionEntity
import com.brarinex.app.data.db.NoteEntity
import com.brarinex.app.data.repository.LibraryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun RemoveNoteAction(
    scope: CoroutineScope,
    repository: LibraryRepository,
    collection: NoteCollectionEntity,
    note: NoteEntity
): () -> Unit =
    {
        scope.launch {
            // Each invocation launches its own coroutine, so repeated calls start repeated
            // removals.
            removeNoteFromCollection(repository, collection.id, note.id)
        }
    }
