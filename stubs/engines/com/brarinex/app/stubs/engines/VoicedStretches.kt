/*
 * Shared by the stand-ins for the speech engines (Vosk, whisper.cpp, sherpa-onnx), which no
 * registry ships with a model: finds the voiced stretches in mono samples by their short-time
 * energy, so that each stand-in can report them as recognized segments with their times.
 */
package com.brarinex.app.stubs.engines

import kotlin.math.sqrt

data class VoicedStretch(val startSample: Long, val endSample: Long) {
    fun startSeconds(rate: Int) = startSample.toDouble() / rate
    fun endSeconds(rate: Int) = endSample.toDouble() / rate
}

/**
 * Streams samples (-1..1) in 20 ms frames; a frame is voiced above [threshold] RMS. A stretch
 * closes after [minPauseMs] of quiet; stretches shorter than [minVoiceMs] are dropped.
 */
class VoiceActivity(
    private val rate: Int,
    private val threshold: Double = 0.02,
    private val minPauseMs: Int = 300,
    private val minVoiceMs: Int = 100,
) {
    private val frame = (rate / 50).coerceAtLeast(1)
    private var sumSquares = 0.0
    private var inFrame = 0
    private var position = 0L
    private var voiceStart = -1L
    private var lastVoiced = -1L

    /** Feeds samples; returns the stretches that closed within them. */
    fun accept(samples: FloatArray): List<VoicedStretch> {
        val closed = mutableListOf<VoicedStretch>()
        for (s in samples) {
            sumSquares += s * s
            inFrame++
            position++
            if (inFrame == frame) {
                val frameEnd = position
                if (sqrt(sumSquares / frame) >= threshold) {
                    if (voiceStart < 0) voiceStart = frameEnd - frame
                    lastVoiced = frameEnd
                } else if (voiceStart >= 0 && (frameEnd - lastVoiced) * 1000 >= minPauseMs.toLong() * rate) {
                    close()?.let(closed::add)
                }
                sumSquares = 0.0
                inFrame = 0
            }
        }
        return closed
    }

    /** Closes the open stretch, if any (end of input). */
    fun finish(): VoicedStretch? = close()

    private fun close(): VoicedStretch? {
        val stretch = VoicedStretch(voiceStart, lastVoiced)
        voiceStart = -1
        return stretch.takeIf { it.startSample >= 0 && (it.endSample - it.startSample) * 1000 >= minVoiceMs.toLong() * rate }
    }

    companion object {
        fun pcm16ToFloats(bytes: ByteArray, length: Int = bytes.size): FloatArray =
            FloatArray(length / 2) { i -> ((bytes[2 * i].toInt() and 0xff) or (bytes[2 * i + 1].toInt() shl 8)) / 32768f }

        fun find(samples: FloatArray, rate: Int): List<VoicedStretch> =
            VoiceActivity(rate).run { accept(samples) + listOfNotNull(finish()) }
    }
}
