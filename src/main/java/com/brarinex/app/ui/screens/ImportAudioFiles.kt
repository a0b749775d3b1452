package com.brarinex.app.ui.screens

import android.net.Uri

import com.brarinex.app.data.repository.DramaRepository

/**
 * Imports the files without passing a folder name.
 */
private suspend fun importAudioFiles(repository: DramaRepository, uris: List<Uri>) = repository.importAudioFiles(uris)
