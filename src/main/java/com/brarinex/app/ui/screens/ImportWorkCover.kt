/*
 * Passes a picked Uri to the drama repository's importCover and stores the returned string in
 * Compose state.
 */
package com.brarinex.app.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.brarinex.app.data.AppContainer

suspend fun importWorkCover(
    container: AppContainer,
    uri: Uri,
    coverUri: MutableState<String?>,
) {
    val copied = container.dramaRepository.importCover(uri)
    // The state changes only after importCover returns, so if it throws, coverUri keeps its old
    // value.
    coverUri.value = copied
}
