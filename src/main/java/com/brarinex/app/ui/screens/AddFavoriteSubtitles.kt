/*
 * Adds every subtitle line in the list as a separate favorite, all sharing one folder, work and
 * track.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.SubtitleLineEntity
import com.brarinex.app.data.db.TrackEntity

internal suspend fun addFavoriteSubtitles(
    lines: List<SubtitleLineEntity>,
    container: AppContainer,
    folderId: Long?,
    workId: Long,
    trackId: Long,
    currentTrack: TrackEntity?
) {
    // An empty list adds no favorites.
    lines.forEach { line ->
        container.libraryRepository.addFavorite(
            favoriteEntity(workId, trackId, currentTrack, line, folderId)
        )
    }
}
