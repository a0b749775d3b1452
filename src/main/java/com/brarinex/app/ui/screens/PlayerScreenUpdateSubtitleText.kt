/*
 * Saves edited text and translation for one subtitle line through the batch subtitle update.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.SubtitleLineEntity
import com.brarinex.app.data.repository.updateSubtitles

internal suspend fun updateSubtitleText(
    container: AppContainer,
    line: SubtitleLineEntity,
    text: String,
    translation: String,
) {
    // A one-item list of a copy keeps the line's other fields unchanged.
    container.dramaRepository.updateSubtitles(
        listOf(
            line.copy(
                text = text,
                translation = translation,
            ),
        ),
    )
}
