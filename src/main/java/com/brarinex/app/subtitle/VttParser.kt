/*
 * Parses WebVTT text into subtitle cues: blocks split on blank lines, header, NOTE, STYLE and
 * REGION blocks are dropped, and each block's first timing line gives start and end, with the
 * lines below it as the cue text.
 */
package com.brarinex.app.subtitle

import com.brarinex.app.model.SubtitleCue

object VttParser : SubtitleParser {
    /**
     * Hours are optional and '.' or ',' may precede milliseconds, so 01:02.500 --> 1:01:03,000
     * matches.
     */
    private val timeRegex = Regex("""(?:(\d+):)?(\d{2}):(\d{2})[.,](\d{3})\s*-->\s*(?:(\d+):)?(\d{2}):(\d{2})[.,](\d{3})""")

    override fun parse(text: String): List<SubtitleCue> {
        val blocks = text.replace("\ufeff", "").replace("\r\n", "\n").split(Regex("\n\\s*\n"))
        return blocks.mapNotNull { block ->
            val lines = block.lines().filter { it.isNotBlank() }
            if (lines.isEmpty()) return@mapNotNull null
            if (lines.first().trim().startsWith("WEBVTT") || lines.first().trim().startsWith("NOTE") || lines.first().trim().startsWith("STYLE") || lines.first().trim().startsWith("REGION")) return@mapNotNull null
            val timeLineIndex = lines.indexOfFirst { timeRegex.containsMatchIn(it) }
            if (timeLineIndex == -1) return@mapNotNull null
            val match = timeRegex.find(lines[timeLineIndex]) ?: return@mapNotNull null
            val (sh, sm, ss, sms, eh, em, es, ems) = match.destructured
            val cueText = lines.drop(timeLineIndex + 1).joinToString("\n").trim()
            // Timing-only blocks yield no cue, and the renumbering that follows keeps indices
            // contiguous from zero.
            if (cueText.isBlank()) null else SubtitleCue(0, toMillis(sh, sm, ss, sms), toMillis(eh, em, es, ems), cueText)
        }.mapIndexed { index, cue -> cue.copy(index = index) }
    }

    /**
     * An absent hour group is blank and counts as 0, so 01:02.500 gives 60,000 + 2,000 + 500 =
     * 62,500 ms.
     */
    private fun toMillis(h: String, m: String, s: String, ms: String): Long = (h.ifBlank { "0" }.toLong() * 3600_000) + m.toLong() * 60_000 + s.toLong() * 1000 + ms.toLong()
}
