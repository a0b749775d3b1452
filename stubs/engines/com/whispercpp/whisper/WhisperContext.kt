/*
 * Stand-in for the app's whisper.cpp binding (com.whispercpp.whisper, a fork of whisper.cpp's
 * Android "lib" module with native libraries): loads no model, but checks the model file, finds the
 * voiced stretches in the 16 kHz samples and reports each as a segment with its times, as whisper's
 * segments are reported; the text names the stretch, as no model recognizes words here.
 */
package com.whispercpp.whisper

import com.brarinex.app.stubs.engines.VoiceActivity
import java.io.File

/** Positional options of the binding's full transcription call. */
data class TranscribeConfig(
    val numThreads: Int,
    val maxTextContext: Int,
    val language: String?,
    val detectLanguage: Boolean,
    val translate: Boolean,
    val singleSegment: Boolean,
    val temperature: Float,
    val suppressBlank: Boolean,
    val initialPrompt: String?,
    val tokenTimestamps: Boolean,
    val speedUp: Boolean,
    val noContext: Boolean,
)

data class Segment(val text: String, val t0Ms: Long, val t1Ms: Long)

data class TranscribeResult(val segments: List<Segment>, val fullText: String)

class WhisperContext private constructor(private val modelPath: String) {
    private var released = false

    suspend fun transcribe(samples: FloatArray, config: TranscribeConfig): TranscribeResult {
        check(!released) { "context released" }
        val segments = VoiceActivity.find(samples, SAMPLE_RATE).mapIndexed { i, s ->
            Segment(" voice ${i + 1}", s.startSample * 1000 / SAMPLE_RATE, s.endSample * 1000 / SAMPLE_RATE)
        }
        return TranscribeResult(segments, segments.joinToString("\n") { it.text.trim() })
    }

    suspend fun release() {
        released = true
    }

    companion object {
        private const val SAMPLE_RATE = 16_000

        fun createContextFromFile(filePath: String, useGpu: Boolean, flashAttention: Boolean): WhisperContext {
            val file = File(filePath)
            if (!file.isFile || file.length() == 0L) throw RuntimeException("Couldn't create context with path $filePath")
            return WhisperContext(filePath)
        }
    }
}
