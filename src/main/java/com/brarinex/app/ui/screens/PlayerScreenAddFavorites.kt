/*
 * Creates a named favorite folder and files each given subtitle line into it as a favorite.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.SubtitleLineEntity
import com.brarinex.app.data.db.TrackEntity

internal suspend fun addFavoritesInNewFolder(
    container: AppContainer,
    name: String,
    lines: List<SubtitleLineEntity>,
    workId: Long,
    trackId: Long,
    currentTrack: TrackEntity,
) {
    // The folder id is obtained first; with no lines, the folder stays empty.
    val id = container.libraryRepository.addFavoriteFolder(name)
    lines.forEach { line ->
        container.libraryRepository.addFavorite(favoriteEntity(workId, trackId, currentTrack, line, id))
    }
}
