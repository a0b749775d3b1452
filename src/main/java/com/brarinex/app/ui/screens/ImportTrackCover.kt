/*
 * Imports a picked image through the drama repository and puts the returned cover string into
 * coverUri.
 */
package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.brarinex.app.data.AppContainer

suspend fun importTrackCover(
    container: AppContainer,
    uri: Uri,
    coverUri: MutableState<String>
) {
    // If the import throws, coverUri keeps its old value.
    coverUri.value = container.dramaRepository.importCover(uri)
}
