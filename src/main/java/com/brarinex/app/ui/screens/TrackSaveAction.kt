/*
 * Writes a track's edited title, cv and cover through the drama repository, then calls onDismiss.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.TrackEntity

suspend fun saveTrackEdits(
    container: AppContainer,
    track: TrackEntity,
    onDismiss: () -> Unit,
    title: MutableState<String>,
    cv: MutableState<String>,
    coverUri: MutableState<String>
) {
    // A blank title such as "  " keeps the track's current title, while cv and coverUri are passed
    // as they are, even when empty.
    container.dramaRepository.updateTrack(
        trackId = track.id,
        title = title.value.ifBlank { track.title },
        cv = cv.value,
        coverUri = coverUri.value
    )
    onDismiss()
}
