/*
 * Merges the selected work ids into a folder named by the current Compose state, using the
 * repository.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.MutableState

import com.brarinex.app.data.repository.DramaRepository

/**
 * The name is passed through as it is, even when blank.
 */
internal suspend fun mergeWorksIntoFolder(repository: DramaRepository, selIds: List<Long>, folderName: MutableState<String>) = repository.mergeWorksIntoFolder(selIds, folderName.value)
