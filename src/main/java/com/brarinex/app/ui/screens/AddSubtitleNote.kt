/*
 * Saves one note with an optional rating against a single subtitle line, also recording its work
 * and track.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.NoteEntity
import com.brarinex.app.data.db.SubtitleLineEntity

internal suspend fun addSubtitleNote(
    container: AppContainer,
    line: SubtitleLineEntity,
    workId: Long,
    trackId: Long,
    content: String,
    rating: Int?
) {
    container.libraryRepository.addNote(
        NoteEntity(
            targetType = "Subtitle",
            targetId = line.id,
            workId = workId,
            trackId = trackId,
            content = content,
            rating = rating
        )
    )
}
