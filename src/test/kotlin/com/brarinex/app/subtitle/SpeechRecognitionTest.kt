/*
 * Checks subtitle generation by speech recognition end to end. A synthetic WAV with two tone
 * bursts is imported as a work's only track, and an engine is chosen through aiSettingsRepository.
 * recognizeTrackSubtitles then writes lines that the tests read back from subtitleDao. Model
 * import and removal go through the screen helpers, which report into status. The API path talks
 * to a LocalTranscriptionServer that records request paths. Separate tests cover the PCM decoder's
 * down-mix and resampling and the model stores' refusal of bad zips.
 */
package com.brarinex.app.subtitle

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.test.core.app.ApplicationProvider
import com.brarinex.app.DramApplication
import com.brarinex.app.data.db.TrackEntity
import com.brarinex.app.stubs.LocalTranscriptionServer
import com.brarinex.app.stubs.WhisperNativeStandIn
import com.brarinex.app.ui.screens.importExtraLocalModel
import com.brarinex.app.ui.screens.importVoskModel
import com.brarinex.app.ui.screens.importWhisperModel
import com.brarinex.app.ui.screens.removeExtraLocalModel
import com.brarinex.app.ui.screens.removeVoskModel
import com.brarinex.app.ui.screens.removeWhisperModel
import androidx.compose.runtime.mutableStateOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A 16-bit PCM WAV: [frames] frames of [channels] channels from [sample] (frame, channel). */
fun wav(file: File, rate: Int, channels: Int, frames: Int, sample: (Int, Int) -> Int): File = file.apply {
    // Creates missing parent folders, so callers can name nested paths such as the work folder
    // used by track().
    parentFile.mkdirs()
    // Data size in bytes: speechWav gives 88,200 frames × 2 channels × 2 = 352,800.
    val size = frames * channels * 2
    writeBytes(ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + size); put("WAVEfmt ".toByteArray())
        // Byte rate is rate × channels × 2 and block align is channels × 2, both derived so any
        // rate or channel count gives a consistent header.
        putInt(16); putShort(1); putShort(channels.toShort()); putInt(rate); putInt(rate * channels * 2)
        putShort((channels * 2).toShort()); putShort(16); put("data".toByteArray()); putInt(size)
        // Frames are interleaved channel by channel; toShort keeps only the low 16 bits, so sample
        // must stay within the 16-bit range.
        for (f in 0 until frames) for (c in 0 until channels) putShort(sample(f, c).toShort())
    }.array())
}

/** 4 s of stereo 22.05 kHz with a tone at 0.5-1.5 s and 2.5-3.2 s, silence elsewhere. */
fun speechWav(file: File) = wav(file, 22050, 2, 4 * 22050) { f, _ ->
    val t = f / 22050.0
    // A 440 Hz tone at amplitude 9000 inside the two windows; these are the 500–1500 ms and
    // 2500–3200 ms stretches assertStretches expects.
    if (t in 0.5..1.5 || t in 2.5..3.2) (9000 * sin(2 * Math.PI * 440 * t)).toInt() else 0
}

@RunWith(RobolectricTestRunner::class)
class SpeechRecognitionTest {
    @get:Rule val tmp = TemporaryFolder()
    private val container = ApplicationProvider.getApplicationContext<DramApplication>().container
    private val ai = container.aiSettingsRepository
    /**
     * The status state the import and remove helpers write into.
     */
    private val status = mutableStateOf<String?>(null)

    private fun track(): TrackEntity = runBlocking {
        speechWav(File(tmp.root, "剧/ep01.wav"))
        // Imports the folder as a work; the single() calls require that this test's database holds
        // exactly one work with one track.
        container.dramaRepository.importFolder(DocumentFile.fromFile(File(tmp.root, "剧")))
        container.dramaRepository.dramaDao.getTracksForWork(container.dramaRepository.dramaDao.getAllWorks().single().id).single()
    }

    private fun zip(name: String, vararg entries: String): Uri = Uri.fromFile(File(tmp.root, name).apply {
        // Each entry holds a single byte; only the entry names differ between the zips.
        ZipOutputStream(outputStream()).use { z -> entries.forEach { z.putNextEntry(ZipEntry(it)); z.write(1); z.closeEntry() } }
    })

    private suspend fun lines(track: TrackEntity) =
        container.dramaRepository.subtitleDao.getSubtitles(track.id).map { Triple(it.startMillis, it.endMillis, it.text) }

    /**
     * Expects exactly two lines, "voice 1" and "voice 2", each starting and ending within 40 ms of
     * its tone window; a null start or end fails through !!.
     */
    private fun assertStretches(lines: List<Triple<Long?, Long?, String>>) {
        assertEquals(listOf("voice 1", "voice 2"), lines.map { it.third })
        listOf(500L to 1500L, 2500L to 3200L).zip(lines).forEach { (want, got) ->
            assertTrue("$want vs $got", abs(got.first!! - want.first) <= 40 && abs(got.second!! - want.second) <= 40)
        }
    }

    @Test fun recognizesWithEachLocalEngineAfterImportAndNotAfterRemoval() = runBlocking {
        val track = track()
        ai.setRecognitionProvider("Local")
        // With only the Vosk model imported, local recognition is expected to yield the two voiced
        // stretches.
        importVoskModel(container, zip("vosk-small.zip", "vosk-small/conf/model.conf", "vosk-small/am/final.mdl"), status)
        assertEquals(2, recognizeTrackSubtitles(container, track))
        assertStretches(lines(track))

        // Installed before the Whisper model import; recognition after that import must again give
        // two lines.
        WhisperNativeStandIn.install(container.appContext)
        importWhisperModel(container, Uri.fromFile(File(tmp.root, "ggml-tiny.bin").apply { writeText("ggml") }), status)
        assertEquals(2, recognizeTrackSubtitles(container, track))
        assertStretches(lines(track))

        val sense = LocalAsrEngines.byId(LocalAsrEngines.SENSEVOICE)
        importExtraLocalModel(container, sense, zip("sv.zip", "sv/model.int8.onnx", "sv/tokens.txt"), status)
        // SenseVoice returns a single chunk starting at 0 whose text lists both stretches with
        // their times.
        assertEquals(1, recognizeTrackSubtitles(container, track))
        val chunk = lines(track).single()
        assertEquals(0L to "voice 1 (0.50-1.50 s) voice 2 (2.50-3.20 s)", chunk.first to chunk.third)
        // After three recognitions the track still has one subtitle file, so each run replaces the
        // previous result.
        assertEquals(1, container.dramaRepository.subtitleDao.getSubtitleFiles(track.id).size)

        removeExtraLocalModel(container, sense, status)
        removeWhisperModel(container, status)
        removeVoskModel(container, status)
        val settings = ai.settings.first()
        // Removing all three models clears every ready flag and the Vosk model path.
        assertTrue(!settings.voskReady && !settings.whisperReady && !settings.extraLocalModel(sense.id).ready)
        assertNull(container.voskModelStore.currentModelPath())
        val noModel = runCatching { recognizeTrackSubtitles(container, track) }.exceptionOrNull()
        // After removal, the error names the SenseVoice model, so that engine is still the
        // selected local one.
        assertTrue(noModel?.message, noModel?.message!!.startsWith("尚未导入 SenseVoice 模型"))
        // Switching the engine to Whisper changes the error to name the missing Whisper model
        // file.
        ai.setLocalRecognitionEngine(LocalAsrEngines.WHISPER)
        val noWhisper = runCatching { recognizeTrackSubtitles(container, track) }.exceptionOrNull()
        assertTrue(noWhisper?.message, noWhisper?.message!!.contains("模型文件：尚未导入 Whisper 模型"))
    }

    @Test fun recognizesThroughTheApiAndRefusesAnEmptyKey() = runBlocking {
        val track = track()
        LocalTranscriptionServer("sk-test").use { server ->
            ai.setTranscription(server.url, "", "whisper-1", "", "", "Api")
            val refused = runCatching { recognizeTrackSubtitles(container, track) }.exceptionOrNull()
            assertTrue(refused?.message, refused?.message!!.startsWith("API 识别未配置"))
            assertTrue(server.requests.isEmpty())

            // With the matching key and language "ja", recognition makes one transcription request
            // and yields both stretches.
            ai.setTranscription(server.url, "sk-test", "whisper-1", "ja", "", "Api")
            assertEquals(2, recognizeTrackSubtitles(container, track))
            assertStretches(lines(track))
            assertEquals(listOf("/v1/audio/transcriptions"), server.requests)
        }
    }

    @Test fun clientFallsBackToChatWhenTranscriptionFails() {
        val file = speechWav(File(tmp.root, "a.wav"))
        // The server's transcription endpoint fails here, so the client is expected to retry
        // through chat completions, in that order.
        LocalTranscriptionServer("k", transcriptions = false).use { server ->
            val cues = AudioTranscriptionClient(server.url, "k", "gpt-4o-audio").transcribe(
                container.appContext, Uri.fromFile(file), "a.wav", "audio/wav", "", "", { false }, {},
            )
            assertEquals(listOf("/v1/audio/transcriptions", "/v1/chat/completions"), server.requests)
            assertStretches(cues.map { Triple(it.startMillis, it.endMillis, it.text) })
        }
    }

    @Test fun decoderDownMixesAndResamplesTo16kMono() {
        // One second of 44.1 kHz stereo, left 8000 and right −4000.
        val file = wav(File(tmp.root, "s.wav"), 44100, 2, 44100) { _, c -> if (c == 0) 8000 else -4000 }
        val out = ByteArrayOutputStream()
        AudioPcmDecoder(container.appContext).decode(Uri.fromFile(file), { false }, {}) { out.write(it) }
        val samples = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // One second at 16 kHz gives 16,000 samples, allowing 2 for resampler edges.
        assertTrue(abs(samples.remaining() - 16000) <= 2)
        // Down-mix averages the channels: (8000 + (−4000)) / 2 = 2000, and a constant signal stays
        // constant through resampling.
        assertTrue((0 until samples.remaining()).all { samples[it].toInt() == 2000 })
    }

    @Test fun storesRejectZipsThatEscapeOrLackAModel() = runBlocking {
        // An entry named "../evil.onnx" points outside the model folder, so the import must abort
        // with this message.
        val escape = runCatching { container.localAsrModelStore.importModel("paraformer", zip("p.zip", "../evil.onnx"), null) }
        assertEquals("压缩包路径异常，已中止", escape.exceptionOrNull()?.message)
        // Neither the escaped file nor the model's own folder may remain after the abort.
        assertTrue(!File(container.appContext.filesDir, "local-asr-models/evil.onnx").exists() && !File(container.appContext.filesDir, "local-asr-models/paraformer").exists())
        // A zip holding only conf/model.conf lacks the model files, so it is rejected and no
        // current model path is set.
        val notVosk = runCatching { container.voskModelStore.importFromZip(zip("v.zip", "m/conf/model.conf"), null) }
        assertTrue(notVosk.exceptionOrNull()!!.message!!.startsWith("这不是有效的 Vosk 模型压缩包"))
        assertNull(container.voskModelStore.currentModelPath())
    }
}
