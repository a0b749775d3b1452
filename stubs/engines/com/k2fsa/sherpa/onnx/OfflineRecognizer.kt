/*
 * Stand-in for sherpa-onnx's offline recognizer (com.k2fsa.sherpa.onnx Kotlin API over
 * libsherpa-onnx-jni): the config classes as upstream names them, a recognizer that checks that
 * the configured model files exist, and streams whose result reports each voiced stretch of the
 * samples with its times (relative to the stream), as no model recognizes words here.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import com.brarinex.app.stubs.engines.VoiceActivity
import java.io.File

data class FeatureConfig(var sampleRate: Int = 16000, var featureDim: Int = 80, var dither: Float = 0.0f)

data class OfflineSenseVoiceModelConfig(
    var model: String = "",
    var language: String = "",
    var useInverseTextNormalization: Boolean = true,
)

data class OfflineParaformerModelConfig(var model: String = "")

data class OfflineMoonshineModelConfig(
    var preprocessor: String = "",
    var encoder: String = "",
    var uncachedDecoder: String = "",
    var cachedDecoder: String = "",
)

data class OfflineModelConfig(
    var paraformer: OfflineParaformerModelConfig = OfflineParaformerModelConfig(),
    var senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
    var moonshine: OfflineMoonshineModelConfig = OfflineMoonshineModelConfig(),
    var numThreads: Int = 1,
    var debug: Boolean = false,
    var provider: String = "cpu",
    var modelType: String = "",
    var tokens: String = "",
)

data class OfflineRecognizerConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OfflineModelConfig = OfflineModelConfig(),
)

data class OfflineRecognizerResult(val text: String, val timestamps: FloatArray, val lang: String)

class OfflineStream {
    internal val samples = mutableListOf<FloatArray>()
    internal var sampleRate = 16000

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {
        samples.clear()
    }
}

/**
 * This stub ignores assetManager and always checks the paths as files on disk, unlike sherpa-onnx,
 * which reads the model from assets when an AssetManager is given.
 */
class OfflineRecognizer(assetManager: AssetManager? = null, val config: OfflineRecognizerConfig) {
    private val results = HashMap<OfflineStream, OfflineRecognizerResult>()

    init {
        val m = config.modelConfig
        val files = listOf(m.tokens, m.senseVoice.model, m.paraformer.model, m.moonshine.preprocessor,
            m.moonshine.encoder, m.moonshine.uncachedDecoder, m.moonshine.cachedDecoder).filter { it.isNotEmpty() }
        require(files.size >= 2 && files.all { File(it).isFile }) { "model files not found: $files" }
    }

    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) {
        val all = stream.samples.fold(FloatArray(0)) { acc, part -> acc + part }
        val rate = stream.sampleRate
        val stretches = VoiceActivity.find(all, rate)
        val lang = config.modelConfig.senseVoice.language.ifEmpty { "auto" }
        val text = stretches.mapIndexed { i, s ->
            "voice ${i + 1} (%.2f-%.2f s)".format(s.startSeconds(rate), s.endSeconds(rate))
        }.joinToString(" ")
        results[stream] = OfflineRecognizerResult(
            text = if (text.isEmpty()) "" else "<|$lang|>$text",
            timestamps = stretches.map { it.startSeconds(rate).toFloat() }.toFloatArray(),
            lang = lang,
        )
    }

    /**
     * The result is removed here, so a second call returns an empty one, unlike sherpa-onnx, which
     * reads it from the stream each time.
     */
    fun getResult(stream: OfflineStream): OfflineRecognizerResult =
        results.remove(stream) ?: OfflineRecognizerResult("", FloatArray(0), "")

    fun release() {
        results.clear()
    }
}
