/*
 * Turns plain text into untimed cues, one per non-blank trimmed line, numbered from zero.
 */
package com.brarinex.app.subtitle

import com.brarinex.app.model.SubtitleCue

/** 纯文本：每个非空行一条字幕，无时间。 */
object TxtParser : SubtitleParser {
    override fun parse(text: String): List<SubtitleCue> =
        text.replace("\ufeff", "").lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .mapIndexed { index, line -> SubtitleCue(index, null, null, line) }
}
