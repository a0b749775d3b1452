/*
 * Stores one subtitle line as a favorite built by favoriteEntity, passing the given folderId
 * through unchanged, including when it is null.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.SubtitleLineEntity
import com.brarinex.app.data.db.TrackEntity

internal suspend fun addFavoriteSubtitle(
    container: AppContainer,
    line: SubtitleLineEntity,
    folderId: Long?,
    workId: Long,
    trackId: Long,
    currentTrack: TrackEntity?
) {
    container.libraryRepository.addFavorite(
        favoriteEntity(workId, trackId, currentTrack, line, folderId)
    )
}
