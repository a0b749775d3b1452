/*
 * Unit tests for subtitle rules that run without Android: format sniffing by content, SRT and ASS
 * time parsing, charset detection of raw bytes, and Japanese ruby and romaji annotation. Each test
 * calls the parser objects directly and compares the result against literal values.
 */
package com.brarinex.app.subtitle

import com.brarinex.app.model.SubtitleCue
import com.brarinex.app.model.SubtitleFormat
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SubtitleRulesTest {
    /**
     * The name "x.txt" gives no format hint, so the content decides; forContent returns a pair
     * whose first item is the format.
     */
    private fun sniff(text: String) = SubtitleParserFactory.forContent("x.txt", text).first

    @Test fun sniffsFormatsByContent() {
        // VTT cues hold "-->" too, so WEBVTT must win over SRT.
        assertEquals(SubtitleFormat.Vtt, sniff("WEBVTT\n\n00:01.000 --> 00:02.000\na"))
        // A metadata tag plus an hour-long timestamp marks LRC.
        assertEquals(SubtitleFormat.Lrc, sniff("[ar:me]\n[1:02:03.45]a"))
        assertEquals(SubtitleFormat.Ass, sniff("[Script Info]\n[Events]\nDialogue: 0,0:00:01.00,0:00:02.00,,,0,0,0,,a"))
        // A .srt file name wins over WEBVTT content.
        assertEquals(SubtitleFormat.Srt, SubtitleParserFactory.forContent("x.srt", "WEBVTT").first)
    }

    @Test fun parsesSrtAndAssTimes() {
        // The BOM and CRLF are skipped and ",5" reads as 500 ms: 1 h 2 min 3 s = 3,723,000 + 500 =
        // 3,723,500. The second cue has no text and is dropped.
        val srt = SrtParser.parse("\ufeff1\r\n01:02:03,5 --> 01:02:04,250\r\nA\r\nB\r\n\r\n2\r\n00:00:05,000 --> 00:00:06,000\r\n\r\n")
        assertEquals(listOf(SubtitleCue(0, 3_723_500, 3_724_250, "A\nB")), srt)
        // 0:01:02.3 gives 62,300 ms and .45 gives 63,450. The {\i1} override is stripped and \h
        // becomes a space. Commas stay in the text because Text is the last field.
        val ass = AssParser.parse("Format: Start, End, Text\nDialogue: 0:01:02.3,0:01:03.45,{\\i1}a,b\\hc\n")
        assertEquals(listOf(SubtitleCue(0, 62_300, 63_450, "a,b c")), ass)
    }

    @Test fun decodesByBomAndGuessesLegacyCharsets() {
        // Bytes FF FE mark UTF-16LE and FE FF mark UTF-16BE.
        assertEquals("字幕", SubtitleDecoder.decode(byteArrayOf(-1, -2) + "字幕".toByteArray(Charsets.UTF_16LE)))
        assertEquals("字幕", SubtitleDecoder.decode(byteArrayOf(-2, -1) + "字幕".toByteArray(Charsets.UTF_16BE)))
        // Without a BOM, the decoder must pick the legacy charset from the bytes alone.
        assertEquals("こんにちは世界", SubtitleDecoder.decode("こんにちは世界".toByteArray(charset("Shift_JIS"))))
        assertEquals("你好世界，再见", SubtitleDecoder.decode("你好世界，再见".toByteArray(charset("GB18030"))))
    }

    @Test fun annotatesJapaneseOnly() {
        // The newline comes out as its own word, with no romaji.
        val a = JapaneseAnnotator.annotate("今日は学校へ行きます\nキャッチ")
        val words = Json.decodeFromString<List<RubyWord>>(a.rubyJson!!)
        // 行き splits into 行 with reading い, followed by a plain き.
        assertTrue(words.any { it.pieces == listOf(RubySegment("行", "い"), RubySegment("き")) })
        assertTrue(words.any { it.pieces == listOf(RubySegment("\n")) && it.romaji == null })
        assertTrue(a.romaji!!, listOf("kyou", "gakkou", "kyatchi").all { it in a.romaji!! })
        // Text with kanji but no kana gets neither ruby nor romaji.
        assertEquals(JapaneseAnnotator.Annotation(null, null), JapaneseAnnotator.annotate("今天去学校"))
    }
}
