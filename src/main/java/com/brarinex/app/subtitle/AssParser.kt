/*
 * Parses ASS/SSA subtitle text into cues by reading Dialogue lines against the most recent Format
 * header. Override tags and line-break escapes are removed from the text, and cues are numbered in
 * file order after lines that fail to parse are skipped.
 */
package com.brarinex.app.subtitle

import com.brarinex.app.model.SubtitleCue

object AssParser : SubtitleParser {
    private val overrideTag = Regex("""\{[^}]*\}""")

    override fun parse(text: String): List<SubtitleCue> {
        // Default column order, used until a Format line replaces it.
        var fields = listOf("layer", "start", "end", "style", "name", "marginl", "marginr", "marginv", "effect", "text")
        return text.replace("\r\n", "\n").lineSequence().mapNotNull { rawLine ->
            val line = rawLine.trim()
            when {
                line.startsWith("Format:", ignoreCase = true) -> {
                    fields = line.substringAfter(':').split(',').map { it.trim().lowercase() }
                    null
                }
                line.startsWith("Dialogue:", ignoreCase = true) -> parseDialogue(line.substringAfter(':'), fields)
                else -> null
            }
        }.mapIndexed { index, cue -> cue.copy(index = index) }.toList()
    }

    private fun parseDialogue(body: String, fields: List<String>): SubtitleCue? {
        // The split limit keeps any commas inside the last column, the text, intact.
        val parts = body.split(",", limit = fields.size)
        if (parts.size < fields.size) return null
        val start = assTimeToMillis(parts.getOrNull(fields.indexOf("start"))?.trim() ?: return null)
            ?: return null
        val end = parts.getOrNull(fields.indexOf("end"))?.trim()?.let(::assTimeToMillis)
        val textIndex = fields.indexOf("text")
        if (textIndex < 0) return null
        // Rejoins everything from the text column onward, so the text survives even when it is not
        // the last field.
        val cleaned = parts.drop(textIndex)
            .joinToString(",")
            .replace(overrideTag, "")
            .replace("\\N", "\n")
            .replace("\\n", "\n")
            .replace("\\h", " ")
            .trim()
        if (cleaned.isBlank()) return null
        return SubtitleCue(
            index = 0,
            startMillis = start,
            endMillis = end,
            text = cleaned,
        )
    }

    private fun assTimeToMillis(value: String): Long? {
        val parts = value.split(*charArrayOf(':'))
        if (parts.size != 3) return null
        val secondParts = parts[2].split(*charArrayOf('.'))
        // The fraction is read as centiseconds: ".5" pads to "50" and gives 500 ms, while ".345"
        // truncates to "34" and gives 340 ms.
        val centis = secondParts.getOrNull(1).orEmpty()
            .padEnd(2, '0')
            .take(2)
            .toLongOrNull() ?: 0L
        // Example: "0:01:02.5" gives 0 + 60000 + 2000 + 500 = 62500 ms; any non-numeric hour,
        // minute or second part yields null.
        return parts[0].toLongOrNull()?.times(3_600_000L)
            ?.plus(parts[1].toLongOrNull()?.times(60_000L) ?: return null)
            ?.plus(secondParts[0].toLongOrNull()?.times(1_000L) ?: return null)
            ?.plus(centis * 10L)
    }
}
