/*
 * Picks a subtitle format and its parser for an imported file. forFileName relies on the extension
 * alone and falls back to plain text. forContent also accepts a known extension, but for .txt or
 * an unknown extension it calls sniff, which checks the first 4000 characters of the text.
 */
package com.brarinex.app.subtitle

import com.brarinex.app.model.SubtitleFormat

/** Detects a subtitle file's format (by extension or content) and returns its parser. */
object SubtitleParserFactory {

    fun forFileName(fileName: String): Pair<SubtitleFormat, SubtitleParser> =
        byExtension(fileName) ?: (SubtitleFormat.Txt to TxtParser)

    fun forContent(fileName: String, text: String): Pair<SubtitleFormat, SubtitleParser> {
        val ext = byExtension(fileName)
        // A .txt file whose text contains "-->" is therefore parsed as SRT.
        return if (ext != null && ext.first != SubtitleFormat.Txt) ext else sniff(text)
    }

    private fun byExtension(fileName: String): Pair<SubtitleFormat, SubtitleParser>? =
        when (fileName.substringAfterLast('.', "").lowercase()) {
            "srt" -> SubtitleFormat.Srt to SrtParser
            "vtt" -> SubtitleFormat.Vtt to VttParser
            "lrc" -> SubtitleFormat.Lrc to LrcParser
            "ass", "ssa" -> SubtitleFormat.Ass to AssParser
            "txt" -> SubtitleFormat.Txt to TxtParser
            else -> null
        }

    private fun sniff(text: String): Pair<SubtitleFormat, SubtitleParser> {
        val head = text.take(4000)
        return when {
            // WEBVTT is checked before "-->" because VTT cue lines also contain arrows and would
            // otherwise be taken for SRT.
            head.lineSequence().any { it.trim().startsWith("WEBVTT") } -> SubtitleFormat.Vtt to VttParser
            "-->" in head -> SubtitleFormat.Srt to SrtParser
            lrcTag.containsMatchIn(head) -> SubtitleFormat.Lrc to LrcParser
            head.contains("[Events]", ignoreCase = true) && head.contains("Dialogue:", ignoreCase = true) ->
                SubtitleFormat.Ass to AssParser
            else -> SubtitleFormat.Txt to TxtParser
        }
    }

    /**
     * This matches tags such as [01:23.45] or [1:02:03] at the start of a line, while section
     * headers like [Events] do not match because digits are required.
     */
    private val lrcTag = Regex("""(?m)^\s*\[\s*(?:\d{1,2}:)?\d{1,3}:\d{2}(?:[.:,]\d{1,3})?\s*]""")
}
