/*
 * Adds a tag by name and attaches its returned id to each subtitle line in the list.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.SubtitleLineEntity
import com.brarinex.app.model.TargetType

internal suspend fun tagSubtitleLines(
    container: AppContainer,
    name: String,
    lines: List<SubtitleLineEntity>
) {
    val tagId = container.libraryRepository.addTag(name)
    // An empty list still adds the tag.
    lines.forEach { line ->
        container.libraryRepository.tagTarget(tagId, TargetType.Subtitle, line.id)
    }
}
