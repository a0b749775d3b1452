/*
 * Copies one note text and rating onto every subtitle line in the list, saving a separate note
 * whose target is each line's id.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.NoteEntity
import com.brarinex.app.data.db.SubtitleLineEntity

internal suspend fun addSubtitleNotes(
    lines: List<SubtitleLineEntity>,
    container: AppContainer,
    workId: Long,
    trackId: Long,
    content: String,
    rating: Int?
) {
    // An empty list saves no notes.
    lines.forEach { line ->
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
}
