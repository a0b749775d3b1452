/*
 * Deletes a track by its id, then calls onDismiss.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.TrackEntity

suspend fun deleteTrackAction(
    container: AppContainer,
    track: TrackEntity,
    onDismiss: () -> Unit
) {
    container.dramaRepository.deleteTrack(track.id)
    // Skipped if the delete throws.
    onDismiss()
}
