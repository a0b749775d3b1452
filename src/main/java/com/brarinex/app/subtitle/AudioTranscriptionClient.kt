/*
 * Turns an audio file behind a content Uri into a list of SubtitleCue by sending it to a
 * speech-to-text HTTP service chosen from the configured base URL. transcribe picks the path: a
 * base URL on the Gemini host gets one generateContent request with the whole file inlined as
 * base64. Any other URL first gets a multipart upload to an audio/transcriptions endpoint; if that
 * throws and the caller has not cancelled, the audio is decoded to PCM, cut into 45-second WAV
 * chunks and sent chunk by chunk to a chat completions endpoint, with chunk-relative times shifted
 * to absolute ones. Progress is reported as a fraction between 0.08 and 0.96, and cancellation is
 * polled inside each byte loop and raised as IllegalStateException.
 */
package com.brarinex.app.subtitle

import android.content.Context
import android.net.Uri
import com.brarinex.app.model.SubtitleCue
import com.brarinex.app.model.SubtitleFormat
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both endpoint URLs are derived once, at construction, from the same base URL, so they stay fixed
 * for the client's lifetime.
 */
class AudioTranscriptionClient(
    baseUrl: String,
    private val apiKey: String,
    private val model: String
) {
    /**
     * Kept trimmed but otherwise unchanged, because Gemini detection and the Gemini URL are built
     * from the raw form rather than from the normalized endpoints.
     */
    private val rawBaseUrl = baseUrl.trim()
    /**
     * For example, a base of "host/v1/" becomes "host/v1/audio/transcriptions".
     */
    private val transcriptionEndpoint = normalizeTranscriptionEndpoint(baseUrl)
    private val chatEndpoint = normalizeChatEndpoint(baseUrl)

    /**
     * Blocking call that does network and file I/O on the calling thread. Errors, including
     * cancellation, reach the caller as exceptions rather than as an empty list.
     */
    fun transcribe(
        context: Context,
        uri: Uri,
        fileName: String,
        mimeType: String?,
        language: String,
        prompt: String,
        isCancelled: () -> Boolean,
        onProgress: (Float) -> Unit
    ): List<SubtitleCue> {
        if (isGoogleGeminiEndpoint()) {
            return transcribeWithGeminiGenerateContent(
                context = context,
                uri = uri,
                fileName = fileName,
                mimeType = mimeType,
                language = language,
                prompt = prompt,
                isCancelled = isCancelled,
                onProgress = onProgress
            )
        }
        // runCatching also captures the IllegalStateException thrown on cancellation, which is why
        // the next check consults isCancelled() again.
        val direct = runCatching {
            transcribeWithTranscriptionEndpoint(
                context = context,
                uri = uri,
                fileName = fileName,
                mimeType = mimeType,
                language = language,
                prompt = prompt,
                isCancelled = isCancelled,
                onProgress = onProgress
            )
        }
        // Fall back to the chat endpoint when the transcription endpoint fails and the user has not cancelled.
        if (direct.isSuccess || isCancelled()) return direct.getOrThrow()
        // The first attempt's error is discarded here, so only a failure of the chat path reaches
        // the caller.
        return transcribeWithChatEndpoint(
            context = context,
            uri = uri,
            fileName = fileName,
            mimeType = mimeType,
            language = language,
            prompt = prompt,
            isCancelled = isCancelled,
            onProgress = onProgress
        )
    }

    private fun transcribeWithTranscriptionEndpoint(
        context: Context,
        uri: Uri,
        fileName: String,
        mimeType: String?,
        language: String,
        prompt: String,
        isCancelled: () -> Boolean,
        onProgress: (Float) -> Unit
    ): List<SubtitleCue> {
        // A random boundary makes it unlikely that the audio bytes contain the delimiter by
        // chance.
        val boundary = "Lamu-${UUID.randomUUID()}"
        val connection = (URL(transcriptionEndpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 30_000
            readTimeout = 180_000
            doOutput = true
            setRequestProperty("Authorization", "Bearer $apiKey")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // Chunked streaming lets the body be sent without knowing its total length and without
            // buffering the whole file; 0 asks for the default chunk size.
            setChunkedStreamingMode(0)
        }

        try {
            // The length is only used for upload progress. If the probe throws, returns null, or
            // reports a length of zero or less, totalBytes is null and progress stays at a fixed
            // fraction.
            val totalBytes = runCatching {
                context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
            }.getOrNull()?.takeIf { it > 0L }
            BufferedOutputStream(connection.outputStream).use { output ->
                output.writeField(boundary, "model", model)
                output.writeField(boundary, "response_format", "verbose_json")
                output.writeField(boundary, "timestamp_granularities[]", "segment")
                if (language.isNotBlank()) output.writeField(boundary, "language", language.trim())
                if (prompt.isNotBlank()) output.writeField(boundary, "prompt", prompt.trim())

                // The file part is written after all text fields and is followed by the closing
                // boundary.
                output.writeString("--$boundary\r\n")
                output.writeString(
                    "Content-Disposition: form-data; name=\"file\"; filename=\"${fileName.sanitizeMultipartName()}\"\r\n"
                )
                output.writeString("Content-Type: ${mimeType.orEmpty().ifBlank { "application/octet-stream" }}\r\n\r\n")
                context.contentResolver.openInputStream(uri)?.use { input ->
                    val buffer = ByteArray(8 * 1024)
                    var sent = 0L
                    while (true) {
                        if (isCancelled()) throw IllegalStateException("cancelled")
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        sent += read
                        // With 4 MB of an 8 MB file sent, uploadProgress is 0.5 and the reported
                        // value is 0.08 + 0.31 = 0.39. With an unknown length it stays at 0.08 +
                        // 0.062 = 0.142. The upload stage spans 0.08 to 0.70.
                        val uploadProgress = if (totalBytes != null) (sent.toFloat() / totalBytes).coerceIn(0f, 1f) else 0.1f
                        onProgress((0.08f + uploadProgress * 0.62f).coerceIn(0.08f, 0.70f))
                    }
                } ?: error("Cannot open audio file")
                // The trailing "--" after the boundary marks the end of the multipart body.
                output.writeString("\r\n--$boundary--\r\n")
            }
            onProgress(0.78f)
            // The output stream has already been closed by use; reading responseCode then blocks
            // until the server answers.
            val code = connection.responseCode
            // A non-2xx reply is read from errorStream, which can be null; orEmpty turns that into
            // an empty body.
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // The thrown message carries the status code and at most the first 300 characters of
            // the body.
            if (code !in 200..299) error("HTTP $code: ${body.take(300)}")
            onProgress(0.96f)
            return parseVerboseJson(body)
        } finally {
            // Runs on every exit, including cancellation and parse errors, so the connection is
            // always released.
            connection.disconnect()
        }
    }

    /**
     * Delegates straight to the chunked path, which decodes the audio again from the Uri instead
     * of reusing the bytes uploaded earlier.
     */
    private fun transcribeWithChatEndpoint(
        context: Context,
        uri: Uri,
        fileName: String,
        mimeType: String?,
        language: String,
        prompt: String,
        isCancelled: () -> Boolean,
        onProgress: (Float) -> Unit
    ): List<SubtitleCue> {
        return transcribeChatAudioInChunks(
            context = context,
            uri = uri,
            language = language,
            prompt = prompt,
            isCancelled = isCancelled,
            onProgress = onProgress
        )
    }

    /**
     * Reads the whole file into memory and inlines it as base64 in a single JSON request. No
     * Authorization header is set: the API key travels in the URL query, built by
     * geminiGenerateContentEndpoint.
     */
    private fun transcribeWithGeminiGenerateContent(
        context: Context,
        uri: Uri,
        fileName: String,
        mimeType: String?,
        language: String,
        prompt: String,
        isCancelled: () -> Boolean,
        onProgress: (Float) -> Unit
    ): List<SubtitleCue> {
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024)
            var read = 0L
            val totalBytes = runCatching {
                context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
            }.getOrNull()?.takeIf { it > 0L }
            while (true) {
                if (isCancelled()) throw IllegalStateException("cancelled")
                val count = input.read(buffer)
                if (count < 0) break
                output.write(buffer, 0, count)
                read += count
                // Reading stage spans 0.08 to 0.50; half the file read reports 0.08 + 0.21 = 0.29,
                // and an unknown length gives a fixed 0.164.
                val readProgress = if (totalBytes != null) (read.toFloat() / totalBytes).coerceIn(0f, 1f) else 0.2f
                onProgress((0.08f + readProgress * 0.42f).coerceIn(0.08f, 0.50f))
            }
            output.toByteArray()
        } ?: error("Cannot open audio file")

        // isChunk is false, so no chunk timing clause is added and the offset and null duration
        // have no effect.
        val instruction = buildTranscriptionPrompt(language, prompt, 0L, null, isChunk = false)
        // With no MIME type, the type is built from the extension, for example "talk.m4a" gives
        // "audio/m4a".
        val mediaType = mimeType.orEmpty().ifBlank { "audio/${audioFormat(fileName, mimeType)}" }
        val parts = JSONArray()
            .put(JSONObject().put("text", instruction))
            .put(
                JSONObject().put(
                    "inline_data",
                    JSONObject()
                        .put("mime_type", mediaType)
                        .put("data", Base64.getEncoder().encodeToString(bytes))
                )
            )
        val body = JSONObject()
            .put("contents", JSONArray().put(JSONObject().put("parts", parts)))
            .put("generationConfig", JSONObject().put("temperature", 0.1))

        onProgress(0.62f)
        val connection = (URL(geminiGenerateContentEndpoint()).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 30_000
            readTimeout = 180_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            connection.outputStream.use { output ->
                output.write(body.toString().toByteArray(Charsets.UTF_8))
            }
            val code = connection.responseCode
            val response = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                .orEmpty()
            if (code !in 200..299) error("HTTP $code: ${response.take(300)}")
            onProgress(0.96f)
            // Joins the text of every part of the first candidate with newlines. Any missing level
            // yields an empty string, which parseModelText turns into an empty list.
            val content = JSONObject(response)
                .optJSONArray("candidates")
                ?.optJSONObject(0)
                ?.optJSONObject("content")
                ?.optJSONArray("parts")
                ?.let { parts ->
                    (0 until parts.length()).joinToString("\n") { index ->
                        parts.optJSONObject(index)?.optString("text").orEmpty()
                    }
                }
                .orEmpty()
                .trim()
            return parseModelText(content)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Prefers timed segments. Each cue keeps its segment's position as its index, so a skipped
     * blank segment leaves a gap: segments 0, 1 and 2 with 1 blank give indices 0 and 2. Seconds
     * are scaled to milliseconds and truncated, so 1.2345 becomes 1234; a missing end falls back
     * to the start.
     */
    private fun parseVerboseJson(body: String): List<SubtitleCue> {
        // A body that is not a JSON object makes this throw JSONException.
        val root = JSONObject(body)
        val segments = root.optJSONArray("segments")
        if (segments != null && segments.length() > 0) {
            return (0 until segments.length()).mapNotNull { index ->
                val item = segments.optJSONObject(index) ?: return@mapNotNull null
                val text = item.optString("text").trim().takeIf { it.isNotBlank() } ?: return@mapNotNull null
                SubtitleCue(
                    index = index,
                    startMillis = (item.optDouble("start", 0.0) * 1000).toLong(),
                    endMillis = (item.optDouble("end", item.optDouble("start", 0.0)) * 1000).toLong(),
                    text = text
                )
            }
        }
        // Without segments, each non-blank line of "text" becomes a cue starting at 0 with no end.
        return root.optString("text").trim()
            .takeIf { it.isNotBlank() }
            ?.lineSequence()
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?.mapIndexed { index, line -> SubtitleCue(index, 0L, null, line) }
            ?.toList()
            .orEmpty()
    }

    /**
     * Returns the first choice's message content, or an empty string if any level of that path is
     * missing.
     */
    private fun postChat(jsonBody: String): String {
        val connection = (URL(chatEndpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 30_000
            readTimeout = 180_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Authorization", "Bearer $apiKey")
        }
        try {
            connection.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            if (code !in 200..299) error("HTTP $code: ${body.take(300)}")
            return JSONObject(body)
                .optJSONArray("choices")
                ?.optJSONObject(0)
                ?.optJSONObject("message")
                ?.optString("content")
                .orEmpty()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Streams decoded PCM into fixed-size buffers, wraps each full buffer as an in-memory WAV
     * together with its start offset, and only after decoding finishes sends the chunks one by
     * one. The chunk math treats the PCM as 16-bit samples at 16,000 per second.
     */
    private fun transcribeChatAudioInChunks(
        context: Context,
        uri: Uri,
        language: String,
        prompt: String,
        isCancelled: () -> Boolean,
        onProgress: (Float) -> Unit
    ): List<SubtitleCue> {
        val sampleRate = 16_000
        // 16,000 samples times 2 bytes gives 32,000 bytes per second, so a 45-second chunk is
        // 1,440,000 bytes.
        val bytesPerOutputSecond = sampleRate * 2
        val chunkSeconds = 45f
        val chunkBytes = (bytesPerOutputSecond * chunkSeconds).toInt()
        val decoder = AudioPcmDecoder(context)
        var currentPcm = ByteArrayOutputStream(chunkBytes)
        val preparedChunks = ArrayList<Pair<Long, ByteArray>>()
        var totalPcmBytes = 0L

        // The offset is computed from the bytes flushed before this chunk, so the third chunk
        // starts at 2,880,000 bytes, which is 90,000 ms.
        fun flushPreparedChunk() {
            if (currentPcm.size() == 0) return
            val chunkPcm = currentPcm.toByteArray()
            preparedChunks.add(pcmBytesToMillis(totalPcmBytes, sampleRate) to wavBytes(chunkPcm, sampleRate))
            totalPcmBytes += chunkPcm.size
            currentPcm = ByteArrayOutputStream(chunkBytes)
        }

        // The decoding stage spans 0.08 to 0.30 of overall progress.
        decoder.decode(uri, isCancelled, { progress ->
            onProgress((0.08f + progress * 0.22f).coerceIn(0.08f, 0.30f))
        }) { pcm ->
            var offset = 0
            while (offset < pcm.size) {
                if (isCancelled()) throw IllegalStateException("cancelled")
                // Writes only as much as fits in the current chunk, so every chunk but the last is
                // exactly chunkBytes. For example, with 1,400,000 bytes buffered and a
                // 100,000-byte block, 40,000 bytes fill and flush the chunk and the remaining
                // 60,000 start the next.
                val count = minOf(chunkBytes - currentPcm.size(), pcm.size - offset)
                currentPcm.write(pcm, offset, count)
                offset += count
                if (currentPcm.size() >= chunkBytes) flushPreparedChunk()
            }
        }
        // Flushes the final partial chunk; if nothing was decoded, no chunk exists and the result
        // is empty.
        flushPreparedChunk()
        if (preparedChunks.isEmpty()) return emptyList()

        val allCues = mutableListOf<SubtitleCue>()
        preparedChunks.forEachIndexed { chunkIndex, (offsetMillis, wavChunk) ->
            if (isCancelled()) throw IllegalStateException("cancelled")
            // Subtracting the 44-byte header that wavBytes writes recovers the PCM length, so a
            // full chunk lasts 45,000 ms.
            val durationMillis = pcmBytesToMillis((wavChunk.size - 44).coerceAtLeast(0).toLong(), sampleRate)
            val chunkPrompt = buildTranscriptionPrompt(
                language = language,
                userPrompt = prompt,
                chunkOffsetMillis = offsetMillis,
                chunkDurationMillis = durationMillis,
                isChunk = true
            )
            // Requests run one after another; a failure throws out of the loop and drops the cues
            // already collected.
            val content = postChatAudio(wavChunk, chunkPrompt)
            val parsed = normalizeChunkCues(
                cues = parseModelText(content),
                offsetMillis = offsetMillis,
                chunkDurationMillis = durationMillis
            )
                .map { cue -> cue.copy(index = allCues.size + cue.index) }
            allCues.addAll(parsed)
            // After 2 of 4 chunks, done is 0.5 and the reported progress is 0.35 + 0.305 = 0.655.
            val done = (chunkIndex + 1).toFloat() / preparedChunks.size
            onProgress((0.35f + done * 0.61f).coerceIn(0.35f, 0.96f))
        }
        // Renumbers the combined cues 0 to n-1, overriding the per-chunk index shift.
        return allCues.mapIndexed { index, cue -> cue.copy(index = index) }
    }

    private fun buildTranscriptionPrompt(
        language: String,
        userPrompt: String,
        chunkOffsetMillis: Long,
        chunkDurationMillis: Long?,
        isChunk: Boolean
    ): String = buildString {
        append("You are a subtitle transcriber. Output ONLY valid SRT blocks: index, time range, spoken text. ")
        append("No Markdown fences, no explanations, no JSON, no speaker labels unless spoken, and never put timestamps inside subtitle text. ")
        append("Split by natural speech pauses; keep each cue short enough for playback. ")
        append("If timing is uncertain, estimate it from the audio position instead of omitting timestamps. ")
        // The chunk clause is added only when both isChunk is true and a duration is given.
        if (isChunk && chunkDurationMillis != null) {
            append("This is one chunk of a longer file. ")
            append("The chunk starts at ${formatSrtTime(chunkOffsetMillis)} in the original audio. ")
            // For a full 45-second chunk, the upper bound reads 00:00:45,000.
            append("Use timestamps relative to THIS CHUNK only, from 00:00:00,000 to ${formatSrtTime(chunkDurationMillis)}. ")
            append("Do not output original absolute timestamps.")
        }
        if (language.isNotBlank()) append("\nAudio language hint: ${language.trim()}")
        val extra = userPrompt.trim()
        if (extra.isNotBlank()) {
            append("\nUser notes for recognition only: ")
            append(extra)
            // Repeats the output rule after the user text so the notes come before the final
            // format instruction.
            append("\nKeep the SRT-only output format even if the user notes mention another format.")
        }
    }

    private fun normalizeChunkCues(cues: List<SubtitleCue>, offsetMillis: Long, chunkDurationMillis: Long): List<SubtitleCue> {
        // Untimed cues take no part in the vote but are still passed through below.
        val timed = cues.filter { it.startMillis != null }
        val absoluteVotes = timed.count { cue ->
            val start = cue.startMillis
            start != null && start in offsetMillis..(offsetMillis + chunkDurationMillis)
        }
        // The model returned absolute timestamps if at least half of the timed cues fall inside this chunk's original span.
        val inputIsAbsolute = offsetMillis > 0L && timed.isNotEmpty() && absoluteVotes * 2 >= timed.size
        return cues.map { cue ->
            cue.withChunkTiming(offsetMillis, chunkDurationMillis, inputIsAbsolute)
        }.filter { it.text.isNotBlank() }
    }

    /**
     * Absolute times are clamped to the chunk's span; relative times are clamped to 0..duration
     * and then shifted. A relative start of 50,000 in a 45,000 ms chunk at offset 90,000 becomes
     * 135,000. Null times stay null.
     */
    private fun SubtitleCue.withChunkTiming(offsetMillis: Long, chunkDurationMillis: Long, inputIsAbsolute: Boolean): SubtitleCue {
        val absoluteStart = if (inputIsAbsolute) startMillis?.coerceIn(offsetMillis, offsetMillis + chunkDurationMillis) else startMillis?.coerceIn(0L, chunkDurationMillis)?.plus(offsetMillis)
        val absoluteEnd = if (inputIsAbsolute) endMillis?.coerceIn(offsetMillis, offsetMillis + chunkDurationMillis) else endMillis?.coerceIn(0L, chunkDurationMillis)?.plus(offsetMillis)
        // An end that is not after the start becomes start plus 1,500 ms, capped at the chunk's
        // end; a start of 134,000 in a chunk ending at 135,000 gets end 135,000.
        val fixedEnd = when {
            absoluteStart != null && absoluteEnd != null && absoluteEnd <= absoluteStart ->
                (absoluteStart + 1_500L).coerceAtMost(offsetMillis + chunkDurationMillis)
            else -> absoluteEnd
        }
        return copy(startMillis = absoluteStart, endMillis = fixedEnd, text = cleanSubtitleText(text))
    }

    /**
     * Sends the prompt as a text part and the WAV chunk as a base64 input_audio part in a single
     * user message.
     */
    private fun postChatAudio(bytes: ByteArray, taskPrompt: String): String {
        val content = JSONArray()
            .put(JSONObject().put("type", "text").put("text", taskPrompt))
            .put(
                JSONObject()
                    .put("type", "input_audio")
                    .put(
                        "input_audio",
                        JSONObject()
                            .put("data", Base64.getEncoder().encodeToString(bytes))
                            .put("format", "wav")
                            .put("mime_type", "audio/wav")
                    )
            )
        val body = JSONObject()
            .put("model", model)
            .put("temperature", 0.1)
            .put(
                "messages",
                JSONArray().put(
                    JSONObject()
                        .put("role", "user")
                        .put("content", content)
                )
            )
        return postChat(body.toString())
    }

    /**
     * Builds a 44-byte PCM WAV header (1 channel, 16 bits, byte rate sampleRate × 2, block align
     * 2) ahead of the raw samples.
     */
    private fun wavBytes(pcm: ByteArray, sampleRate: Int): ByteArray {
        val output = ByteArrayOutputStream(44 + pcm.size)
        output.writeAscii("RIFF")
        // The RIFF size counts everything after this field: 36 header bytes plus the data.
        output.writeLe32(36 + pcm.size)
        output.writeAscii("WAVE")
        output.writeAscii("fmt ")
        output.writeLe32(16)
        output.writeLe16(1)
        output.writeLe16(1)
        output.writeLe32(sampleRate)
        output.writeLe32(sampleRate * 2)
        output.writeLe16(2)
        output.writeLe16(16)
        output.writeAscii("data")
        output.writeLe32(pcm.size)
        output.write(pcm)
        return output.toByteArray()
    }

    /**
     * 32,000 bytes at 16,000 Hz is 1,000 ms; integer division truncates, so 31,999 bytes gives
     * 999.
     */
    private fun pcmBytesToMillis(bytes: Long, sampleRate: Int): Long = bytes * 1000L / (sampleRate * 2L)

    /**
     * 3,723,004 ms formats as 01:02:03,004; the hours field simply grows past two digits beyond 99
     * hours.
     */
    private fun formatSrtTime(ms: Long): String {
        val hours = ms / 3_600_000
        val minutes = (ms % 3_600_000) / 60_000
        val seconds = (ms % 60_000) / 1_000
        val millis = ms % 1_000
        return "%02d:%02d:%02d,%03d".format(hours, minutes, seconds, millis)
    }

    /**
     * Uses the detected parser's cues when it finds any and the format is not plain text.
     * Otherwise every non-blank line that is neither a bare number nor a timestamp line becomes an
     * untimed cue.
     */
    private fun parseModelText(raw: String): List<SubtitleCue> {
        val withoutFence = stripCodeFence(raw)
        // An empty file name leaves format detection to the content alone.
        val (format, parser) = SubtitleParserFactory.forContent("", withoutFence)
        val parsed = parser.parse(withoutFence)
        if (parsed.isNotEmpty() && format != SubtitleFormat.Txt) {
            return parsed
                .map { cue -> cue.copy(text = cleanSubtitleText(cue.text)) }
                .filter { it.text.isNotBlank() }
        }
        return withoutFence.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .filterNot { cueNumberRegex.matches(it) }
            .filterNot { visibleTimeLineRegex.matches(it) }
            .map { cleanSubtitleText(it) }
            .filter { it.isNotBlank() }
            .mapIndexed { index, line ->
                SubtitleCue(index = index, startMillis = null, endMillis = null, text = line)
            }
            .toList()
    }

    /**
     * Removes the opening fence line, including any language tag after it, and any trailing fence
     * lines. An unclosed fence loses only its first line.
     */
    private fun stripCodeFence(raw: String): String {
        val trimmed = raw.trim()
        if (!trimmed.startsWith("```")) return trimmed
        return trimmed.lines()
            .drop(1)
            .dropLastWhile { it.trim() == "```" }
            .joinToString("\n")
            .trim()
    }

    /**
     * Removes index-only and timestamp-only lines from inside cue text, so numbering or times
     * repeated by the model do not appear on screen.
     */
    private fun cleanSubtitleText(text: String): String = text.lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .filterNot { cueNumberRegex.matches(it) }
        .filterNot { visibleTimeLineRegex.matches(it) }
        .joinToString("\n")
        .trim()

    /**
     * Matches lines made only of a time or a time range, such as "00:01:02,500 --> 00:01:04,000"
     * or "[01:02]", and no line that also contains other words.
     */
    private val visibleTimeLineRegex = Regex("^\\[?\\d{1,2}:\\d{2}(?::\\d{2})?(?:[,.]\\d{1,3})?]?(?:\\s*-->\\s*\\d{1,2}:\\d{2}(?::\\d{2})?(?:[,.]\\d{1,3})?)?$")
    /**
     * Matches lines made only of digits, such as an SRT cue number.
     */
    private val cueNumberRegex = Regex("^\\d+$")

    /**
     * A URL already ending in the endpoint path is kept as is, so the suffix is never doubled.
     */
    private fun normalizeTranscriptionEndpoint(baseUrl: String): String {
        val clean = baseUrl.trim().trimEnd('/')
        return if (clean.endsWith("/audio/transcriptions")) clean else "$clean/audio/transcriptions"
    }

    /**
     * "host/v1" gives "host/v1/chat/completions", and a bare "host" gives
     * "host/v1/chat/completions". "host/v1/audio/transcriptions" first loses that suffix and then
     * follows the "/v1" branch.
     */
    private fun normalizeChatEndpoint(baseUrl: String): String {
        val clean = baseUrl.trim().trimEnd('/')
            .removeSuffix("/audio/transcriptions")
        return when {
            clean.endsWith("/chat/completions") -> clean
            clean.endsWith("/v1") || clean.endsWith("/v1beta") || clean.endsWith("/openai") -> "$clean/chat/completions"
            else -> "$clean/v1/chat/completions"
        }
    }

    /**
     * A case-insensitive substring check on the raw base URL, so the host may appear with any
     * scheme or path.
     */
    private fun isGoogleGeminiEndpoint(): Boolean = rawBaseUrl.contains("generativelanguage.googleapis.com", ignoreCase = true)

    /**
     * "host/v1beta/openai/" loses the slash and "/openai" and already ends in v1beta, so the
     * result is "host/v1beta/models/<model>:generateContent?key=<key>". A model given as
     * "models/x" is reduced to "x" so the prefix is not doubled.
     */
    private fun geminiGenerateContentEndpoint(): String {
        val base = rawBaseUrl.trimEnd('/')
            .removeSuffix("/openai")
            .removeSuffix("/chat/completions")
            .removeSuffix("/audio/transcriptions")
            .let { if (it.endsWith("/v1beta") || it.endsWith("/v1")) it else it + "/v1beta" }
        val cleanModel = model.removePrefix("models/")
        return "$base/models/${cleanModel.urlEncode()}:generateContent?key=${apiKey.urlEncode()}"
    }

    /**
     * A non-blank lowercased extension always wins, so "clip.WAV" gives "wav". Without one, the
     * MIME type is checked for a few substrings, with "mp3" as the default.
     */
    private fun audioFormat(fileName: String, mimeType: String?): String {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        if (ext.isNotBlank()) return ext
        return when {
            mimeType?.contains("mpeg") == true -> "mp3"
            mimeType?.contains("wav") == true -> "wav"
            mimeType?.contains("flac") == true -> "flac"
            mimeType?.contains("ogg") == true -> "ogg"
            else -> "mp3"
        }
    }
}

/**
 * Writes one text form field: boundary line, header, blank line, value and a closing CRLF.
 */
internal fun BufferedOutputStream.writeField(boundary: String, name: String, value: String) {
    writeString("--$boundary\r\n")
    writeString("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
    writeString(value)
    writeString("\r\n")
}

internal fun BufferedOutputStream.writeString(value: String) {
    // Kotlin's toByteArray() without an argument encodes as UTF-8.
    write(value.toByteArray())
}

/**
 * Replacing quotes and line breaks keeps the name inside the quoted header value; a blank result
 * becomes "audio".
 */
internal fun String.sanitizeMultipartName(): String =
    replace("\"", "_").replace("\r", "_").replace("\n", "_").ifBlank { "audio" }

/**
 * Form-style encoding, so spaces become '+'.
 */
internal fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")

internal fun ByteArrayOutputStream.writeAscii(value: String) {
    write(value.toByteArray(Charsets.US_ASCII))
}

/** 小端写入 16 位整数 */
internal fun ByteArrayOutputStream.writeLe16(value: Int) {
    // 0x1234 is written as 0x34, then 0x12.
    write(value and 0xFF)
    write((value shr 8) and 0xFF)
}

/** 小端写入 32 位整数 */
internal fun ByteArrayOutputStream.writeLe32(value: Int) {
    // 44,100 (0xAC44) is written as 0x44, 0xAC, 0x00, 0x00.
    write(value and 0xFF)
    write((value shr 8) and 0xFF)
    write((value shr 16) and 0xFF)
    write((value shr 24) and 0xFF)
}
