/*
 * Imports the picked audio URIs into a named folder through the repository, taking the folder name
 * from Compose state.
 */
package com.brarinex.app.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.brarinex.app.data.repository.DramaRepository
import com.brarinex.app.data.repository.importAudioFiles

/**
 * The state is read once when called, and a blank or whitespace-only name is replaced by the fixed
 * default label.
 */
internal suspend fun importAudioFilesToFolder(repository: DramaRepository, uris: List<Uri>, folderName: MutableState<String>) = repository.importAudioFiles(uris, folderName.value.ifBlank { "新建文件夹" })
