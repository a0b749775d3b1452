/*
 * Host-side helper of the stand-ins (not part of the app): reads a RIFF/WAVE file's format and
 * sample bytes, for the media-extractor shadow and the transcription server stand-in.
 */
package com.brarinex.app.stubs

import android.media.AudioFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder

class WavFile(val sampleRate: Int, val channels: Int, val bits: Int, val isFloat: Boolean, val data: ByteArray) {
    val pcmEncoding: Int
        get() = when {
            isFloat -> AudioFormat.ENCODING_PCM_FLOAT
            bits == 8 -> AudioFormat.ENCODING_PCM_8BIT
            bits == 24 -> AudioFormat.ENCODING_PCM_24BIT_PACKED
            bits == 32 -> AudioFormat.ENCODING_PCM_32BIT
            else -> AudioFormat.ENCODING_PCM_16BIT
        }

    val durationUs: Long get() = data.size / (bits / 8 * channels).toLong() * 1_000_000 / sampleRate

    /** The first channel of 16-bit samples as -1..1 (what the server stand-in listens to). */
    fun monoFloats(): FloatArray {
        require(bits == 16 && !isFloat) { "only 16-bit PCM is supported" }
        val frames = data.size / (2 * channels)
        val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        return FloatArray(frames) { buf.getShort(it * 2 * channels) / 32768f }
    }

    companion object {
        fun parse(bytes: ByteArray): WavFile {
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            require(bytes.size >= 12 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE") { "not a WAV file" }
            var pos = 12
            var format: IntArray? = null
            while (pos + 8 <= bytes.size) {
                val id = String(bytes, pos, 4)
                val size = buf.getInt(pos + 4)
                val body = pos + 8
                when (id) {
                    "fmt " -> format = intArrayOf(buf.getShort(body).toInt(), buf.getShort(body + 2).toInt(), buf.getInt(body + 4), buf.getShort(body + 14).toInt())
                    "data" -> {
                        val f = requireNotNull(format) { "no fmt chunk" }
                        val end = minOf(bytes.size, body + size)
                        return WavFile(f[2], f[1], f[3], f[0] == 3, bytes.copyOfRange(body, end))
                    }
                }
                pos = body + size + (size and 1)
            }
            error("no data chunk")
        }
    }
}
