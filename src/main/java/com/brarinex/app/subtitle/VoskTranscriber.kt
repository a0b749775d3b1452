package com.brarinex.app.subtitle

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

/**
 * 使用 Vosk 转录音频中的人声，仅输出识别出词语的时间片段。
 * 音频以流式 acceptWaveForm 分段送入，每当识别器给出完整结果时用 getResult() 取出一段。
 *
 * 中文相关后处理：
 *  - 文本先交给 AsrTextCleaner 清洗；
 *  - 含中日文字符时去掉 Vosk 返回的「带空格的伪分词」。
 */
class VoskTranscriber(private val context: Context) {

    data class Cue(val startMs: Long, val endMs: Long, val text: String)

    /**
     * @param modelPath 解压后的 Vosk 模型目录（其内应直接含 am/、conf/ 等）
     * @param uri 视频/音频 Uri
     * @param prompt 未使用
     * @return 按识别顺序的字幕项
     */
    fun transcribe(
        modelPath: String,
        uri: Uri,
        @Suppress("UNUSED_PARAMETER") prompt: String,
        isCancelled: () -> Boolean,
        onProgress: (Float) -> Unit,
    ): List<Cue> {
        val decoder = AudioPcmDecoder(context)
        val model = Model(modelPath)
        /**
         * The recognizer's sample rate must match the PCM rate the decoder emits.
         */
        val recognizer = Recognizer(model, decoder.outputSampleRate.toFloat())
        /**
         * Word timings are required: without the "result" array, parseSegment returns null for
         * every segment.
         */
        recognizer.setWords(true)
        val out = mutableListOf<Cue>()
        try {
            decoder.decode(uri, isCancelled, onProgress) { pcm ->
                if (recognizer.acceptWaveForm(pcm, pcm.size)) {
                    parseSegment(recognizer.result)?.let(out::add)
                }
            }
            // On cancellation the pending partial result is dropped, and cues collected so far are
            // returned.
            if (!isCancelled()) {
                parseSegment(recognizer.finalResult)?.let(out::add)
            }
        } finally {
            // Each close is wrapped so a close failure cannot mask an earlier exception or skip
            // closing the model.
            runCatching { recognizer.close() }
            runCatching { model.close() }
        }
        return out
    }

    /** 把 Vosk 的一段 JSON 结果转成 Cue；空段返回 null，文本清洗交给 AsrTextCleaner */
    private fun parseSegment(json: String?): Cue? {
        if (json.isNullOrBlank()) return null
        val obj = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val words = obj.optJSONArray("result") ?: return null
        if (words.length() == 0) return null
        // 先交给清洗器，含中日文时再去掉 Vosk 的分词空格
        val text = AsrTextCleaner.clean(obj.optString("text")).let { t ->
            if (t.any { it.isCjk() }) t.replace(" ", "") else t
        }
        if (text.isBlank()) return null
        val startSec = words.getJSONObject(0).optDouble("start", 0.0)
        // A missing end time falls back to the start; 1.25 s becomes 1250 ms, truncated.
        val endSec = words.getJSONObject(words.length() - 1).optDouble("end", startSec)
        return Cue((startSec * 1000).toLong(), (endSec * 1000).toLong(), text)
    }
}

/** 粗略判断字符是否属于中日文（假名、CJK 汉字及扩展 A、半角片假名），用于决定是否去掉 ASR 文本里的伪空格 */
internal fun Char.isCjk(): Boolean {
    // Ranges use until, so upper bounds are excluded: kana is 0x3040 through 0x30FF.
    val c = code
    return (c in 0x3040 until 0x3100) ||  // 假名
        (c in 0x4E00 until 0xA000) ||     // CJK 基本
        (c in 0x3400 until 0x4DC0) ||     // CJK 扩展 A
        (c in 0xFF66 until 0xFF9E)        // 半角片假名
}
