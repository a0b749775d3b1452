/*
 * Finds the subtitle line whose start time has most recently been reached.
 */
package com.brarinex.app.subtitle

import com.brarinex.app.data.db.SubtitleLineEntity

fun List<SubtitleLineEntity>.activeLineAt(positionMillis: Long): SubtitleLineEntity? =
    lastOrNull { it.startMillis?.let { start -> positionMillis >= start } ?: false }
