/*
 * Turns an audio source into timed text cues using a sherpa-onnx offline recognizer whose model
 * files are located on disk. transcribe first builds the recognizer config through ModelFiles,
 * then receives 16-bit little-endian PCM from AudioPcmDecoder into a byte buffer. drainChunks cuts
 * that buffer into 8-second chunks, and transcribeChunk decodes each chunk on a fresh stream. Each
 * non-blank result becomes a Cue whose times come from a running sample offset. Decoder progress
 * is mapped into 0.05–0.95, and 0.98 is reported at the end.
 */
package com.brarinex.app.subtitle

import android.content.Context
import android.net.Uri
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineMoonshineModelConfig
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Only the Context is kept, and it is used to build the decoder; each transcribe call creates and
 * releases its own recognizer, so calls share no state.
 */
class SherpaOnnxTranscriber(
    private val context: Context
) {
    /**
     * Times are milliseconds from the start of the audio; this code always fills both, from the
     * chunk's first sample and the sample just past its end.
     */
    data class Cue(
        val startMs: Long?,
        val endMs: Long?,
        val text: String
    )

    suspend fun transcribe(
        engineId: String,
        modelPath: String,
        uri: Uri,
        language: String,
        isCancelled: () -> Boolean,
        onProgress: (Float) -> Unit
    ): List<Cue> {
        /**
         * The config is built before any recognizer exists, so an unknown engine or a missing
         * model file throws here with nothing to release.
         */
        val config = ModelFiles.from(engineId, modelPath, language).recognizerConfig()
        val decoder = AudioPcmDecoder(context)
        val recognizer = OfflineRecognizer(
            assetManager = null,
            config = config
        )
        val cues = mutableListOf<Cue>()
        // One chunk plus some headroom for the next decoded buffer
        val pendingPcm = ByteArrayOutputStream(CHUNK_BYTES + 4096)
        /**
         * Sample offset of the next chunk from the start of the audio; drainChunks receives it by
         * value, so the new offset comes back through its callback.
         */
        var chunkStartSample = 0L
        /**
         * The last decoder progress is kept so that a finished chunk can re-report it instead of a
         * lower value.
         */
        var decodeProgress = 0f

        try {
            // Decoder progress p is mapped to 0.05 + 0.9·p, so p = 0.5 reports 0.5 and p = 1
            // reports 0.95.
            onProgress(0.05f)
            decoder.decode(
                uri = uri,
                isCancelled = isCancelled,
                onProgress = { progress ->
                    decodeProgress = progress
                    onProgress((0.05f + progress * 0.90f).coerceIn(0.05f, 0.95f))
                },
                onPcm = { pcm16Le ->
                    pendingPcm.write(pcm16Le)
                    drainChunks(recognizer, cues, pendingPcm, chunkStartSample, isCancelled) { startSample ->
                        chunkStartSample = startSample
                        onProgress((0.05f + decodeProgress * 0.90f).coerceIn(0.05f, 0.95f))
                    }
                }
            )
            // On cancellation, any cues already produced and any buffered tail are discarded.
            if (isCancelled()) return emptyList()
            // force flushes the tail shorter than a chunk: for 20 s of audio, two 8 s chunks are
            // decoded during the decoder run, then a 4 s chunk starting at sample 256000 (16000
            // ms) is decoded here.
            drainChunks(recognizer, cues, pendingPcm, chunkStartSample, isCancelled, force = true) { startSample ->
                chunkStartSample = startSample
                onProgress((0.05f + decodeProgress * 0.90f).coerceIn(0.05f, 0.95f))
            }
            onProgress(0.98f)
        } finally {
            // A failing release is ignored, so it cannot replace an exception thrown in the try or
            // the returned cues.
            runCatching { recognizer.release() }
        }

        return cues
    }

    /**
     * Emits full CHUNK_BYTES chunks while the buffer holds that much, or, when force is set,
     * anything left down to an empty buffer. Each pass takes the first chunk off the buffer and
     * keeps the rest for later.
     */
    private fun drainChunks(
        recognizer: OfflineRecognizer,
        cues: MutableList<Cue>,
        pendingPcm: ByteArrayOutputStream,
        initialChunkStartSample: Long,
        isCancelled: () -> Boolean,
        force: Boolean = false,
        onChunkDone: (Long) -> Unit
    ) {
        var chunkStartSample = initialChunkStartSample
        while (!isCancelled()) {
            // With force, a single leftover byte is enough to emit a final, shorter chunk.
            val minEmitBytes = if (force) 1 else CHUNK_BYTES
            if (pendingPcm.size() < minEmitBytes) break

            // toByteArray copies the buffer, and reset followed by writing back the tail leaves
            // only the unconsumed bytes: 300000 buffered bytes yield a 256000-byte chunk and 44000
            // bytes kept.
            val snapshot = pendingPcm.toByteArray()
            val chunkBytes = minOf(snapshot.size, CHUNK_BYTES)
            val chunk = snapshot.copyOfRange(0, chunkBytes)
            pendingPcm.reset()
            if (snapshot.size > chunkBytes) {
                pendingPcm.write(snapshot, chunkBytes, snapshot.size - chunkBytes)
            }

            // The offset advances only for a chunk that was decoded; a skipped chunk means
            // cancellation, and the loop then ends. Because CHUNK_BYTES is even, only the forced
            // final chunk can carry an odd byte, which the integer division drops.
            if (transcribeChunk(recognizer, cues, chunk, chunkStartSample, isCancelled)) {
                chunkStartSample += chunk.size / PCM_BYTES_PER_SAMPLE
                onChunkDone(chunkStartSample)
            }
        }
    }

    // Returns false when the chunk was skipped (empty or cancelled)
    private fun transcribeChunk(
        recognizer: OfflineRecognizer,
        cues: MutableList<Cue>,
        pcm: ByteArray,
        startSample: Long,
        isCancelled: () -> Boolean
    ): Boolean {
        if (pcm.isEmpty() || isCancelled()) return false
        val samples = pcm16LeToFloatArray(pcm)
        if (samples.isEmpty()) return false

        // Start sample 128000 with 128000 samples gives 8000 ms to 16000 ms.
        val startMs = samplesToMillis(startSample)
        val endMs = samplesToMillis(startSample + samples.size)
        // Each chunk gets its own stream, so chunks are decoded independently; the stream is
        // released even if decoding throws.
        val stream = recognizer.createStream()
        try {
            stream.acceptWaveform(samples, OUTPUT_SAMPLE_RATE)
            recognizer.decode(stream)
            val text = recognizer.getResult(stream).text.trim()
            // A blank result adds no cue but still counts as decoded, so the offsets of later
            // chunks stay aligned with the audio.
            if (text.isNotBlank()) {
                cues += Cue(startMs = startMs, endMs = endMs, text = normalizeText(text))
            }
        } finally {
            stream.release()
        }
        return true
    }

    /**
     * Each pair of bytes is low byte then high byte; masking the low byte and narrowing to Short
     * keeps the sign. The bytes 0x00,0x80 give -32768 → -1.0, and 0xFF,0x7F give 32767 → about
     * 0.99997. An odd trailing byte is ignored.
     */
    private fun pcm16LeToFloatArray(pcm: ByteArray): FloatArray {
        val out = FloatArray(pcm.size / PCM_BYTES_PER_SAMPLE)
        var byteIndex = 0
        var sampleIndex = 0
        while (byteIndex + 1 < pcm.size) {
            val value = ((pcm[byteIndex + 1].toInt() shl 8) or (pcm[byteIndex].toInt() and 0xff)).toShort()
            out[sampleIndex] = (value / 32768.0f).coerceIn(-1.0f, 1.0f)
            byteIndex += PCM_BYTES_PER_SAMPLE
            sampleIndex += 1
        }
        return out
    }

    private fun samplesToMillis(samples: Long): Long {
        // Integer division truncates: 24000 samples give 1500 ms.
        return samples * 1000L / OUTPUT_SAMPLE_RATE
    }

    /**
     * Removes markers written as <|…|> and collapses whitespace runs, so "<|en|>hello   world"
     * becomes "hello world".
     */
    private fun normalizeText(text: String): String {
        return text
            .replace(Regex("<\\|[^|]+?\\|>"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Only the model fields for engineId are set; recognizerConfig dereferences them with !!,
     * relying on from having filled them for the same engine.
     */
    private data class ModelFiles(
        val engineId: String,
        val root: File,
        val tokens: File,
        val senseVoiceModel: File? = null,
        val paraformerModel: File? = null,
        val moonshinePreprocessor: File? = null,
        val moonshineEncoder: File? = null,
        val moonshineUncachedDecoder: File? = null,
        val moonshineCachedDecoder: File? = null,
        val language: String
    ) {
        fun recognizerConfig(): OfflineRecognizerConfig {
            // Thread count is capped: 8 cores give 4, and 1 core gives 1.
            val numThreads = Runtime.getRuntime().availableProcessors().coerceIn(1, 4)
            // The engine ids must match those accepted by from; the two SenseVoice ids share one
            // configuration.
            val modelConfig = when (engineId) {
                "funasr_sensevoice", "sensevoice" -> OfflineModelConfig(
                    senseVoice = OfflineSenseVoiceModelConfig(
                        model = senseVoiceModel!!.absolutePath,
                        language = sherpaLanguage(language),
                        useInverseTextNormalization = true
                    ),
                    tokens = tokens.absolutePath,
                    numThreads = numThreads,
                    debug = false,
                    provider = "cpu"
                )
                "paraformer" -> OfflineModelConfig(
                    paraformer = OfflineParaformerModelConfig(
                        model = paraformerModel!!.absolutePath
                    ),
                    tokens = tokens.absolutePath,
                    modelType = "paraformer",
                    numThreads = numThreads,
                    debug = false,
                    provider = "cpu"
                )
                "moonshine" -> OfflineModelConfig(
                    moonshine = OfflineMoonshineModelConfig(
                        preprocessor = moonshinePreprocessor!!.absolutePath,
                        encoder = moonshineEncoder!!.absolutePath,
                        uncachedDecoder = moonshineUncachedDecoder!!.absolutePath,
                        cachedDecoder = moonshineCachedDecoder!!.absolutePath
                    ),
                    tokens = tokens.absolutePath,
                    numThreads = numThreads,
                    debug = false,
                    provider = "cpu"
                )
                else -> error("Unsupported sherpa-onnx engine: $engineId")
            }

            // Features are computed at the same 16 kHz used for the PCM fed to each stream, with
            // 80 dimensions and no dither noise.
            return OfflineRecognizerConfig(
                featConfig = FeatureConfig(
                    sampleRate = OUTPUT_SAMPLE_RATE,
                    featureDim = 80,
                    dither = 0.0f
                ),
                modelConfig = modelConfig
            )
        }

        companion object {
            /**
             * Every engine needs tokens.txt somewhere under the root. A missing file or an unknown
             * engine throws IllegalStateException with a user-facing message.
             */
            fun from(engineId: String, modelPath: String, language: String): ModelFiles {
                val root = modelRoot(modelPath)
                val tokens = findRequired(root, "tokens.txt")
                return when (engineId) {
                    "funasr_sensevoice", "sensevoice" -> ModelFiles(
                        engineId = engineId,
                        root = root,
                        tokens = tokens,
                        senseVoiceModel = findOnnx(root, listOf("model.int8.onnx", "model.onnx"), listOf("sense", "model"))
                            ?: error("未找到 SenseVoice ONNX 模型。请导入 sherpa-onnx SenseVoice 包，需包含 model*.onnx 与 tokens.txt。"),
                        language = language
                    )
                    "paraformer" -> ModelFiles(
                        engineId = engineId,
                        root = root,
                        tokens = tokens,
                        paraformerModel = findOnnx(root, listOf("model.int8.onnx", "model.onnx"), listOf("paraformer", "model"))
                            ?: error("未找到 Paraformer ONNX 模型。请导入 sherpa-onnx Paraformer 包，需包含 model*.onnx 与 tokens.txt。"),
                        language = language
                    )
                    "moonshine" -> ModelFiles(
                        engineId = engineId,
                        root = root,
                        tokens = tokens,
                        moonshinePreprocessor = findRequired(root, "preprocess.onnx", "preprocessor.onnx"),
                        moonshineEncoder = findOnnx(
                            root,
                            listOf("encode.int8.onnx", "encode.onnx"),
                            listOf("encode", "encoder")
                        ) ?: error("未找到 Moonshine encoder ONNX 文件。"),
                        moonshineUncachedDecoder = findOnnx(
                            root,
                            listOf("uncached_decode.int8.onnx", "uncached_decode.onnx"),
                            listOf("uncached")
                        ) ?: error("未找到 Moonshine uncached decoder ONNX 文件。当前运行时支持 Moonshine v1 包。"),
                        moonshineCachedDecoder = findOnnx(
                            root,
                            listOf("cached_decode.int8.onnx", "cached_decode.onnx"),
                            listOf("cached")
                        ) ?: error("未找到 Moonshine cached decoder ONNX 文件。当前运行时支持 Moonshine v1 包。"),
                        language = language
                    )
                    else -> error("当前引擎不是 sherpa-onnx 本地模型：$engineId")
                }
            }
        }
    }

    /**
     * CHUNK_BYTES = 16000 × 2 × 8 = 256000 bytes, which is 8 seconds of samples.
     */
    companion object {
        private const val CHUNK_SECONDS = 8
        private const val OUTPUT_SAMPLE_RATE = 16000
        private const val PCM_BYTES_PER_SAMPLE = 2
        private const val CHUNK_BYTES = OUTPUT_SAMPLE_RATE * PCM_BYTES_PER_SAMPLE * CHUNK_SECONDS
    }
}

/** The model folder itself, or the folder of a single imported file; one lone wrapper folder is entered. */
private fun modelRoot(modelPath: String): File {
    val path = File(modelPath)
    // A file path resolves to its parent folder; a path that is neither an existing folder nor a
    // file inside one fails.
    var root = if (path.isFile) path.parentFile ?: path else path
    if (!root.isDirectory) error("模型路径不存在：$modelPath")
    // The loop descends while the folder holds exactly one entry and that entry is a folder; an
    // empty folder or a folder with any file stops the descent.
    while (true) {
        val children = root.listFiles().orEmpty()
        val only = children.singleOrNull()
        if (only == null || !only.isDirectory) return root
        root = only
    }
}

/** The first of [names] found anywhere under [root]. */
private fun findRequired(root: File, vararg names: String): File =
    names.firstNotNullOfOrNull { name -> root.walkTopDown().firstOrNull { it.isFile && it.name == name } }
        ?: error("模型包缺少文件：${names.joinToString(" / ")}")

/**
 * An exactly named file first; else an .onnx file one of whose name parts starts with a keyword,
 * so that "cached" does not pick "uncached_decode.onnx".
 */
private fun findOnnx(root: File, preferred: List<String>, keywords: List<String>): File? {
    // The search covers all subfolders, so among duplicate names the walk order decides which one
    // is found.
    val onnx = root.walkTopDown().filter { it.isFile && it.name.endsWith(".onnx") }.toList()
    // Preferred names are tried in list order, so the int8 variant wins when both are present.
    preferred.firstNotNullOfOrNull { name -> onnx.firstOrNull { it.name == name } }?.let { return it }
    // In the fallback, the stable sort places .int8. files first (false sorts before true), and
    // keywords are tried in list order.
    return keywords.firstNotNullOfOrNull { keyword ->
        onnx.sortedBy { !it.name.contains(".int8.") }.firstOrNull { file ->
            file.name.lowercase().split('.', '_', '-').any { it.startsWith(keyword) }
        }
    }
}

/** A user hint such as "ja" or "日语" to a SenseVoice language (auto/zh/en/ja/ko/yue). */
private fun sherpaLanguage(lang: String): String {
    // The checks run in order and the first match wins: "zh-yue" maps to zh because Chinese is
    // tested first, "Japanese" maps to ja by its prefix, and an empty hint maps to auto.
    val l = lang.trim().lowercase()
    return when {
        l.startsWith("zh") || l.startsWith("cmn") || "中文" in l || "普通话" in l || "chinese" in l -> "zh"
        l.startsWith("yue") || "粤" in l || "cantonese" in l -> "yue"
        l.startsWith("ja") || l.startsWith("jp") || "日" in l -> "ja"
        l.startsWith("ko") || "韩" in l || "korean" in l -> "ko"
        l.startsWith("en") || "英" in l -> "en"
        else -> "auto"
    }
}
