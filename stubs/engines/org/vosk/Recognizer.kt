/*
 * Stand-in for Vosk's Recognizer (org.vosk): takes 16-bit PCM as the real one does, finds the
 * voiced stretches in it and reports each as one utterance in Vosk's JSON result form
 * ({"text", "result": [{"word", "start", "end", "conf"}]}); the text names the stretch, as no
 * model recognizes words here.
 */
package org.vosk

import com.brarinex.app.stubs.engines.VoiceActivity
import com.brarinex.app.stubs.engines.VoicedStretch
import org.json.JSONArray
import org.json.JSONObject

class Recognizer(@Suppress("UNUSED_PARAMETER") model: Model, private val sampleRate: Float) : AutoCloseable {
    private val activity = VoiceActivity(sampleRate.toInt())
    private val ready = ArrayDeque<VoicedStretch>()
    private var count = 0
    private var words = false

    fun setWords(words: Boolean) {
        this.words = words
    }

    /** True when an utterance ended within these bytes; [result] then returns it. */
    fun acceptWaveForm(data: ByteArray, len: Int): Boolean {
        ready.addAll(activity.accept(VoiceActivity.pcm16ToFloats(data, len)))
        return ready.isNotEmpty()
    }

    /** The Java API's getResult(). */
    val result: String get() = toJson(ready.removeFirstOrNull())

    /** The Java API's getFinalResult(): the utterance still open at the end of the input. */
    val finalResult: String get() = toJson(ready.removeFirstOrNull() ?: activity.finish())

    private fun toJson(stretch: VoicedStretch?): String {
        if (stretch == null) return JSONObject().put("text", "").toString()
        val rate = sampleRate.toInt()
        val text = "voice ${++count}"
        val json = JSONObject().put("text", text)
        if (words) {
            json.put("result", JSONArray().put(
                JSONObject().put("word", text).put("conf", 1.0)
                    .put("start", stretch.startSeconds(rate)).put("end", stretch.endSeconds(rate)),
            ))
        }
        return json.toString()
    }

    override fun close() {}
}
