/*
 * Creates a named favorite folder and files one subtitle line into it as a favorite.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.SubtitleLineEntity
import com.brarinex.app.data.db.TrackEntity

internal suspend fun addFavoriteInNewFolder(
    container: AppContainer,
    name: String,
    line: SubtitleLineEntity,
    workId: Long,
    trackId: Long,
    currentTrack: TrackEntity?
) {
    // The folder is added first because its returned id goes into the favorite entity.
    val folderId = container.libraryRepository.addFavoriteFolder(name)
    container.libraryRepository.addFavorite(
        favoriteEntity(workId, trackId, currentTrack, line, folderId)
    )
}
