/*
 * Makes a named note collection through the repository.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.brarinex.app.data.repository.LibraryRepository

// Creates the collection and selects it.
internal suspend fun createNoteCollection(
    repository: LibraryRepository,
    name: String,
    selectedCollectionId: MutableState<Long>
) {
    // Set only after the call returns, so if it throws, the previous selection stays.
    selectedCollectionId.value = repository.addNoteCollection(name)
}
