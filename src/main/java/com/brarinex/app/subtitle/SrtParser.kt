/*
 * Parses SRT text into cues. The text is normalised and split into blank-line-separated blocks,
 * and each block gives one cue from its first timing line and the lines after it. Blocks with no
 * timing line or no text are dropped, and the cues left are then numbered from zero.
 */
package com.brarinex.app.subtitle

import com.brarinex.app.model.SubtitleCue

/** SRT：序号行（可省）、`hh:mm:ss,mmm --> hh:mm:ss,mmm` 时间行、若干文本行，块之间空行分隔。 */
object SrtParser : SubtitleParser {
    private val timeRegex = Regex("""(\d+):(\d{1,2}):(\d{1,2})[,.](\d{1,3})\s*-->\s*(\d+):(\d{1,2}):(\d{1,2})[,.](\d{1,3})""")

    override fun parse(text: String): List<SubtitleCue> {
        // The BOM is stripped and "\r\n" and lone "\r" become "\n" before the split, because
        // otherwise CRLF files never show a "\n\n" gap and would stay one block.
        val blocks = text.replace("\ufeff", "").replace("\r\n", "\n").replace('\r', '\n').split(Regex("\n\\s*\n"))
        return blocks.mapNotNull { block ->
            val lines = block.lines().filter { it.isNotBlank() }
            val timeLineIndex = lines.indexOfFirst { timeRegex.containsMatchIn(it) }
            if (timeLineIndex == -1) return@mapNotNull null
            // find cannot miss here, because containsMatchIn already matched this same line.
            val g = timeRegex.find(lines[timeLineIndex])!!.groupValues
            // Lines before the timing line, such as the sequence number, are discarded.
            val cueText = lines.drop(timeLineIndex + 1).joinToString("\n").trim()
            if (cueText.isBlank()) null
            else SubtitleCue(0, toMillis(g[1], g[2], g[3], g[4]), toMillis(g[5], g[6], g[7], g[8]), cueText)
        }.mapIndexed { index, cue -> cue.copy(index = index) }
    }

    /** "5" → 500 ms, "50" → 500 ms, "500" → 500 ms. */
    private fun toMillis(h: String, m: String, s: String, ms: String): Long =
        h.toLong() * 3_600_000 + m.toLong() * 60_000 + s.toLong() * 1_000 + ms.padEnd(3, '0').toLong()
}
