package com.brarinex.app.subtitle

import com.brarinex.app.model.SubtitleCue

/** Parses a subtitle file's raw text into [SubtitleCue]s. */
interface SubtitleParser {
    /** Parse [text] into cues. */
    fun parse(text: String): List<SubtitleCue>
}
