/*
 * Turns stored subtitle rows into SRT, VTT, LRC or plain-text output. export sorts the rows by
 * lineIndex and passes them to one builder for the chosen format. Each builder asks contentText
 * for the original text, the translation or both, and skips lines whose resulting text is blank.
 * SRT and VTT also drop lines that lack a start or end time, while LRC writes untimed lines
 * without a tag.
 */
package com.brarinex.app.subtitle

import com.brarinex.app.data.db.SubtitleLineEntity

/** Serializes [SubtitleLineEntity] rows to an exported subtitle/text [ExportFormat]. */
object SubtitleExporter {

    /** Build the exported file content for [lines], ordered by line index. */
    fun export(
        lines: List<SubtitleLineEntity>,
        content: ExportContent,
        format: ExportFormat,
    ): String =
        when (format) {
            ExportFormat.Srt -> lines.sortedBy { it.lineIndex }.toSrt(content)
            ExportFormat.Vtt -> lines.sortedBy { it.lineIndex }.toVtt(content)
            ExportFormat.Lrc -> lines.sortedBy { it.lineIndex }.toLrc(content)
            ExportFormat.Txt -> lines.sortedBy { it.lineIndex }.toTxt(content)
        }

    /**
     * Cue numbers come from n, not lineIndex, so they run 1, 2, 3 with no gaps even when rows are
     * skipped.
     */
    private fun List<SubtitleLineEntity>.toSrt(content: ExportContent): String = buildString {
        var n = 1
        for (line in this@toSrt) {
            val body = contentText(line, content)
            val s = line.startMillis
            val e = line.endMillis
            // A skipped row does not advance n, which keeps the numbering consecutive.
            if (s == null || e == null || body.isBlank()) continue
            append(n).append('\n')
            append(s.toSrtTs()).append(" --> ").append(e.toSrtTs()).append('\n')
            append(body).append('\n').append('\n')
            n++
        }
    }

    private fun List<SubtitleLineEntity>.toVtt(content: ExportContent): String = buildString {
        // The WEBVTT header and a blank line come before the first cue, and cues carry no
        // identifier line.
        append("WEBVTT").append('\n').append('\n')
        for (line in this@toVtt) {
            val body = contentText(line, content)
            val s = line.startMillis
            val e = line.endMillis
            if (s == null || e == null || body.isBlank()) continue
            append(s.toVttTs()).append(" --> ").append(e.toVttTs()).append('\n')
            append(body).append('\n').append('\n')
        }
    }

    private fun List<SubtitleLineEntity>.toLrc(content: ExportContent): String = buildString {
        for (line in this@toLrc) {
            val body = contentText(line, content)
            if (body.isBlank()) continue
            val s = line.startMillis
            if (s != null) {
                // With s = 83_456 this gives m = 1, sec = 23 and cs = 45, so the tag is
                // [01:23.45]; the last millisecond digit is dropped, and minutes are not capped at
                // two digits.
                val m = s / 60_000
                val sec = (s % 60_000) / 1_000
                val cs = (s % 1_000) / 10
                append("[%02d:%02d.%02d]".format(m, sec, cs)).append(body).append('\n')
            } else append(body).append('\n')
        }
    }

    private fun List<SubtitleLineEntity>.toTxt(content: ExportContent): String = buildString {
        for (line in this@toTxt) {
            val body = contentText(line, content)
            if (body.isBlank()) continue
            append(body).append('\n')
        }
    }

    private fun contentText(line: SubtitleLineEntity, content: ExportContent): String = when (content) {
        ExportContent.Original -> line.text
        // A missing translation becomes an empty string, which every builder then skips as blank.
        ExportContent.Translation -> line.translation ?: ""
        // The translation goes on a second line only when it is non-blank, so a row with an empty
        // original but a translation is still exported.
        ExportContent.Bilingual -> buildString {
            append(line.text)
            val tr = line.translation
            if (!tr.isNullOrBlank()) append('\n').append(tr)
        }
    }

    /**
     * With 3_723_004 this gives h = 1, m = 2, s = 3 and ms = 4, so the result is 01:02:03,004;
     * hours do not wrap at 24.
     */
    private fun Long.toSrtTs(): String {
        val h = this / 3_600_000
        val m = (this % 3_600_000) / 60_000
        val s = (this % 60_000) / 1_000
        val ms = this % 1_000
        return "%02d:%02d:%02d,%03d".format(h, m, s, ms)
    }

    /**
     * This splits the time the same way as toSrtTs and differs only in the '.' before the
     * milliseconds.
     */
    private fun Long.toVttTs(): String {
        val h = this / 3_600_000
        val m = (this % 3_600_000) / 60_000
        val s = (this % 60_000) / 1_000
        val ms = this % 1_000
        return "%02d:%02d:%02d.%03d".format(h, m, s, ms)
    }
}
