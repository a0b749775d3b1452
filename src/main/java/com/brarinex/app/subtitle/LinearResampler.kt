/*
 * Converts mono double samples between rates by linear interpolation and writes clamped 16-bit
 * little-endian bytes; one instance carries its output position and last sample across calls, so
 * consecutive chunks join without a gap.
 */
package com.brarinex.app.subtitle

import java.io.ByteArrayOutputStream

/** 线性插值重采样，跨块保留前一采样点与输出位置。 */
internal class LinearResampler(srcRate: Int, dstRate: Int) {
    /**
     * Input samples advanced per output sample; 44100 to 16000 gives 2.75625.
     */
    private val step: Double = srcRate.toDouble() / dstRate
    private var outPos = 0.0
    private var globalIndex = 0L
    private var prev = 0.0
    private var primed = false

    fun resampleToPcm16(mono: DoubleArray): ByteArray {
        if (mono.isEmpty()) return ByteArray(0)
        val out = ByteArrayOutputStream(mono.size * 2)
        for (cur in mono) {
            if (!primed) {
                prev = cur
                primed = true
                globalIndex = 1
                outPos = 0.0
                out.writeLe16(prev)
                outPos += step
                continue
            }
            // Emits each output position lying between input globalIndex−1 (prev) and cur, with
            // frac in [0, 1).
            while (outPos < globalIndex) {
                val frac = outPos - (globalIndex - 1)
                out.writeLe16(prev + (cur - prev) * frac)
                outPos += step
            }
            prev = cur
            globalIndex++
        }
        return out.toByteArray()
    }

    private fun ByteArrayOutputStream.writeLe16(value: Double) {
        // toInt truncates toward zero before clamping.
        val v = value.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        write(v and 0xFF)
        write((v shr 8) and 0xFF)
    }
}
