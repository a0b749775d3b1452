/*
 * Turns an audio source into timed subtitle cues. AudioPcmDecoder delivers PCM bytes into a
 * pending buffer, which is cut into 30-second chunks. Each chunk is converted to floats and
 * transcribed by a WhisperContext, and segment times are shifted by the chunk's start offset. The
 * local functions share the buffer, sample counter and decode progress through closure. The model
 * context is created before decoding and released in finally, even on failure.
 */
package com.brarinex.app.subtitle

import android.content.Context
import android.net.Uri
import com.whispercpp.whisper.TranscribeConfig
import com.whispercpp.whisper.WhisperContext
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking

class WhisperTranscriber(private val context: Context) {
    data class Cue(val startMs: Long?, val endMs: Long?, val text: String)

    suspend fun transcribe(
        modelPath: String,
        uri: Uri,
        language: String,
        prompt: String,
        isCancelled: () -> Boolean,
        onProgress: (Float) -> Unit
    ): List<Cue> {
        WhisperEnvironment.requireReady(context, modelPath)
        val decoder = AudioPcmDecoder(context)
        val cues = mutableListOf<Cue>()
        /**
         * Holds decoded bytes not yet transcribed; capacity is one chunk plus slack.
         */
        val pending = ByteArrayOutputStream(CHUNK_BYTES + 4096)
        var chunkStartSample = 0L
        var decodeProgress = 0f
        var whisper: WhisperContext? = null
        lateinit var config: TranscribeConfig

        suspend fun transcribeChunk(chunk: ByteArray) {
            val samples = pcm16LeToFloatArray(chunk)
            // Skipped chunks return before chunkStartSample advances.
            if (samples.isEmpty() || isCancelled()) return
            // After two full chunks chunkStartSample is 960000, so offsetMs is 60000.
            val offsetMs = samplesToMillis(chunkStartSample)
            val result = whisper!!.transcribe(samples, config)
            val chunkCues = result.segments.mapNotNull { segment ->
                val text = AsrTextCleaner.clean(segment.text)
                if (text.isBlank()) null else Cue(segment.t0Ms + offsetMs, segment.t1Ms + offsetMs, text)
            }.ifEmpty {
                // No usable segments: fall back to the full text, one cue per line at the chunk start
                result.fullText.lineSequence().map(AsrTextCleaner::clean).filter(String::isNotBlank)
                    .map { Cue(offsetMs, null, it) }.toList()
            }
            cues += chunkCues
            chunkStartSample += samples.size
            // Maps decode progress 0..1 into 0.05..0.95; for example, 0.5 becomes 0.5.
            onProgress((0.05f + decodeProgress * 0.9f).coerceIn(0.05f, 0.95f))
        }

        // Transcribes full chunks from the pending buffer; with force also the remaining tail
        suspend fun drainChunks(force: Boolean) {
            while (!isCancelled() && (pending.size() >= CHUNK_BYTES || (force && pending.size() > 0))) {
                val bytes = pending.toByteArray()
                // Anything beyond one chunk is written back after reset, so the audio order is
                // kept for the next pass.
                val chunkSize = if (bytes.size >= CHUNK_BYTES) CHUNK_BYTES else bytes.size
                val chunk = bytes.copyOfRange(0, chunkSize)
                pending.reset()
                if (bytes.size > chunkSize) pending.write(bytes, chunkSize, bytes.size - chunkSize)
                transcribeChunk(chunk)
            }
        }

        try {
            whisper = WhisperContext.createContextFromFile(modelPath, false, true)
            onProgress(0.05f)
            config = TranscribeConfig(
                Runtime.getRuntime().availableProcessors().coerceIn(1, 4),
                448,
                language.trim().ifBlank { null },
                language.isBlank(),
                false,
                false,
                0.5f,
                true,
                prompt.trim().ifBlank { null },
                true,
                false,
                false
            )
            decoder.decode(uri, isCancelled, { progress ->
                decodeProgress = progress
                onProgress((0.05f + progress * 0.9f).coerceIn(0.05f, 0.95f))
            }) { chunk ->
                pending.write(chunk)
                // runBlocking lets the non-suspending callback drain each write before it returns.
                runBlocking { drainChunks(force = false) }
            }
            // Cancellation discards any cues already collected.
            if (isCancelled()) return emptyList()
            // force flushes the final partial chunk, which is shorter than 30 seconds.
            drainChunks(force = true)
            onProgress(0.98f)
            return cues
        } finally {
            runCatching { whisper?.release() }
        }
    }

    /**
     * Reads the bytes as 16-bit little-endian; an odd trailing byte is dropped by the integer
     * division.
     */
    private fun pcm16LeToFloatArray(bytes: ByteArray): FloatArray = FloatArray(bytes.size / PCM_BYTES_PER_SAMPLE) { index ->
        val offset = index * PCM_BYTES_PER_SAMPLE
        // The low byte is masked, while the high byte keeps its sign through toInt. Bytes 0x00,
        // 0x80 give -32768, which maps to -1f.
        val sample = (bytes[offset].toInt() and 0xff) or (bytes[offset + 1].toInt() shl 8)
        (sample / 32768f).coerceIn(-1f, 1f)
    }

    /**
     * Integer division truncates: 24000 samples give 1500 ms.
     */
    private fun samplesToMillis(samples: Long): Long = samples * 1000L / OUTPUT_SAMPLE_RATE

    companion object {
        private const val OUTPUT_SAMPLE_RATE = 16_000
        private const val PCM_BYTES_PER_SAMPLE = 2
        private const val CHUNK_SECONDS = 30
        /**
         * 16000 × 2 × 30 = 960000 bytes per chunk.
         */
        private const val CHUNK_BYTES = OUTPUT_SAMPLE_RATE * PCM_BYTES_PER_SAMPLE * CHUNK_SECONDS
    }
}
