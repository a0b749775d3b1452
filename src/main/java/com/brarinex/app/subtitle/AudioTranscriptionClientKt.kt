package com.brarinex.app.subtitle

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.net.URLEncoder

/**
 * This writes one text part; the closing boundary line is not written here.
 */
internal fun BufferedOutputStream.writeField(boundary: String, name: String, value: String) {
    writeString("--$boundary\r\n")
    writeString("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
    writeString(value)
    writeString("\r\n")
}

internal fun BufferedOutputStream.writeString(value: String) {
    // Kotlin's toByteArray encodes as UTF-8 by default.
    write(value.toByteArray())
}

/**
 * Quotes and line breaks would break the quoted name in the header; a blank result becomes
 * "audio".
 */
internal fun String.sanitizeMultipartName(): String =
    replace("\"", "_").replace("\r", "_").replace("\n", "_").ifBlank { "audio" }

internal fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")

internal fun ByteArrayOutputStream.writeAscii(value: String) {
    write(value.toByteArray(Charsets.US_ASCII))
}

/** 小端写入 16 位整数 */
internal fun ByteArrayOutputStream.writeLe16(value: Int) {
    // Only the low 16 bits are written, and higher bits are dropped.
    write(value and 0xFF)
    write((value shr 8) and 0xFF)
}

/** 小端写入 32 位整数 */
internal fun ByteArrayOutputStream.writeLe32(value: Int) {
    write(value and 0xFF)
    write((value shr 8) and 0xFF)
    write((value shr 16) and 0xFF)
    write((value shr 24) and 0xFF)
}
