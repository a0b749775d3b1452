/*
 * Passes the picked audio URIs to the repository's importAudioFiles extension and returns whatever
 * that call returns.
 */
package com.brarinex.app.ui.screens

import android.net.Uri

import com.brarinex.app.data.repository.DramaRepository
import com.brarinex.app.data.repository.importAudioFiles

internal suspend fun importAudioFiles(repository: DramaRepository, uris: List<Uri>) = repository.importAudioFiles(uris)
