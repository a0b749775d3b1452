/*
 * Turns subtitle bytes into text by trying decoders in a fixed order. A BOM picks the charset and
 * is skipped. Next comes strict UTF-8, then Shift_JIS when its output has more full-width than
 * half-width kana, then strict GB18030, then the Shift_JIS text anyway. Last is a lenient GB18030
 * decode, so some string always comes back.
 */
package com.brarinex.app.subtitle

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/** 把字幕文件的字节解码成文本：先认 BOM，再试严格 UTF-8，否则在 GB18030 与 Shift_JIS 之间猜。 */
object SubtitleDecoder {
    private val GB18030 = Charset.forName("GB18030")
    private val SHIFT_JIS = Charset.forName("Shift_JIS")

    fun decode(bytes: ByteArray): String {
        // skip is the BOM's length, so the mark never reaches the text.
        bomCharset(bytes)?.let { (charset, skip) -> return String(bytes, skip, bytes.size - skip, charset) }
        strict(bytes, Charsets.UTF_8)?.let { return it }
        val sjis = strict(bytes, SHIFT_JIS)
        // GBK bytes read as Shift_JIS mostly give half-width katakana; Japanese text gives
        // full-width kana.
        if (sjis != null && sjis.count { it in '\u3040'..'\u30ff' } > sjis.count { it in '\uff61'..'\uff9f' }) return sjis
        return strict(bytes, GB18030) ?: sjis ?: String(bytes, GB18030)
    }

    private fun bomCharset(b: ByteArray): Pair<Charset, Int>? = when {
        b.size >= 3 && b[0] == 0xEF.toByte() && b[1] == 0xBB.toByte() && b[2] == 0xBF.toByte() -> Charsets.UTF_8 to 3
        b.size >= 2 && b[0] == 0xFF.toByte() && b[1] == 0xFE.toByte() -> Charsets.UTF_16LE to 2
        b.size >= 2 && b[0] == 0xFE.toByte() && b[1] == 0xFF.toByte() -> Charsets.UTF_16BE to 2
        else -> null
    }

    /**
     * Malformed and unmappable input both REPORT, so any invalid sequence throws and yields null
     * instead of replacement characters.
     */
    private fun strict(bytes: ByteArray, charset: Charset): String? = try {
        charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
    } catch (_: CharacterCodingException) {
        null
    }
}
