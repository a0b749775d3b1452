/*
 * Fetches the model identifiers offered by an API host, given a base URL that may point at the
 * host root, a versioned path or a chat or transcription endpoint. The URL is first rewritten to a
 * models endpoint, then a bearer-authenticated GET is sent and the JSON body is read from either a
 * "data" or a "models" array. Results are de-duplicated and sorted, and the connection is closed
 * on every path.
 */
package com.brarinex.app.subtitle

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ApiModelClient {
    fun listModels(baseUrl: String, apiKey: String): List<String> {
        val endpoint = normalizeModelsEndpoint(baseUrl)
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 20_000
            readTimeout = 30_000
            setRequestProperty("Authorization", "Bearer $apiKey")
        }
        try {
            val status = connection.responseCode
            // Non-2xx replies are read from the error stream, which can be absent; the payload
            // then becomes empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val payload = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                throw IllegalStateException("HTTP $status: ${payload.take(200)}")
            }
            val root = JSONObject(payload)
            // A "data" array takes precedence; when it is present the "models" array is never
            // consulted.
            root.optJSONArray("data")?.let { data ->
                return (0 until data.length())
                    .mapNotNull { data.optJSONObject(it)?.optString("id")?.takeIf(String::isNotBlank) }
                    .distinct()
                    .sorted()
            }
            root.optJSONArray("models")?.let { models ->
                return (0 until models.length())
                    .mapNotNull { index ->
                        val item = models.optJSONObject(index) ?: return@mapNotNull null
                        // Falls back to the last path segment of "name", so "models/abc" yields
                        // "abc".
                        item.optString("id").takeIf(String::isNotBlank)
                            ?: item.optString("name").substringAfterLast('/').takeIf(String::isNotBlank)
                    }
                    .distinct()
                    .sorted()
            }
            return emptyList()
        } finally {
            connection.disconnect()
        }
    }

    private fun normalizeModelsEndpoint(baseUrl: String): String {
        val raw = baseUrl.trim().trimEnd('/')
            .removeSuffix("/chat/completions")
            .removeSuffix("/audio/transcriptions")
        return when {
            raw.isEmpty() -> raw
            raw.endsWith("/models") -> raw
            raw.endsWith("/openai") -> "$raw/models"
            raw.endsWith("/v1") || raw.endsWith("/v1beta") -> "$raw/models"
            else -> "$raw/v1/models"
        }
    }
}
