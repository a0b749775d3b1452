// Stands in for an OpenAI-compatible transcription API (a cloud provider or a self-hosted server):
// a small server on 127.0.0.1 and a free port that checks the Bearer key and answers
// POST /v1/audio/transcriptions (multipart, verbose_json segments), POST /v1/chat/completions
// (input_audio WAV in, SRT out) and GET /v1/models. Like the engine stand-ins it recognizes no
// words: it finds the voiced stretches of the 16-bit WAV it is sent and reports each with its times.
// With transcriptions = false it answers that endpoint 404, as chat-only servers do.
package com.brarinex.app.stubs

import com.brarinex.app.stubs.engines.VoiceActivity
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class LocalTranscriptionServer(private val apiKey: String, private val transcriptions: Boolean = true) : AutoCloseable {
    /** Paths of the requests served, in order. */
    val requests = mutableListOf<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> try { handle(exchange) } catch (e: Exception) { reply(exchange, 400, error(e.toString())) } finally { exchange.close() } }
        start()
    }

    /** Base URL of the API, on the free port the server got. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/v1"

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        synchronized(requests) { requests += path }
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") return reply(exchange, 401, error("Incorrect API key provided"))
        when ("${exchange.requestMethod} $path") {
            "GET /v1/models" -> reply(exchange, 200, JSONObject().put("data", JSONArray().put(JSONObject().put("id", "whisper-1"))))
            "POST /v1/audio/transcriptions" -> {
                if (!transcriptions) return reply(exchange, 404, error("Not found"))
                val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
                val wav = WavFile.parse(multipartFile(exchange.requestBody.readBytes(), boundary))
                val segments = JSONArray()
                VoiceActivity.find(wav.monoFloats(), wav.sampleRate).forEachIndexed { i, s ->
                    segments.put(JSONObject().put("id", i).put("start", s.startSeconds(wav.sampleRate)).put("end", s.endSeconds(wav.sampleRate)).put("text", " voice ${i + 1}"))
                }
                reply(exchange, 200, JSONObject().put("task", "transcribe").put("text", "").put("segments", segments))
            }
            "POST /v1/chat/completions" -> {
                val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                val content = body.getJSONArray("messages").getJSONObject(0).getJSONArray("content")
                val audio = (0 until content.length()).map { content.getJSONObject(it) }.first { it.optString("type") == "input_audio" }
                val wav = WavFile.parse(Base64.getDecoder().decode(audio.getJSONObject("input_audio").getString("data")))
                val srt = VoiceActivity.find(wav.monoFloats(), wav.sampleRate).mapIndexed { i, s ->
                    "${i + 1}\n${srtTime(s.startSample * 1000 / wav.sampleRate)} --> ${srtTime(s.endSample * 1000 / wav.sampleRate)}\nvoice ${i + 1}\n"
                }.joinToString("\n")
                val message = JSONObject().put("role", "assistant").put("content", srt)
                reply(exchange, 200, JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message))))
            }
            else -> reply(exchange, 404, error("Not found"))
        }
    }

    /** The bytes of the multipart part named "file". */
    private fun multipartFile(body: ByteArray, boundary: String): ByteArray {
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").first { "name=\"file\"" in it.substringBefore("\r\n\r\n") }
        return part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }

    private fun srtTime(ms: Long) = "%02d:%02d:%02d,%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)

    private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message))

    private fun reply(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
