/*
 * Reads the selected note ids at call time and hands them to the repository; the selection itself
 * is left unchanged.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.brarinex.app.data.repository.LibraryRepository

internal suspend fun addNotesToCollection(
    repository: LibraryRepository,
    selectedNoteIds: MutableState<List<Long>>,
    collectionId: Long
) =
    repository.addNotesToCollection(selectedNoteIds.value, collectionId)
