/*
 * Keeps WebDAV settings in a DataStore and uses them to push or pull the app's full export archive
 * over HTTP. Upload asks ExportRepository for the archive bytes and PUTs them; download GETs the
 * same file, stages it in the cache directory and imports it as an overwrite of all data. Every
 * network call passes through request, which configures the connection, runs the caller's block
 * and then checks the status code.
 */
package com.brarinex.app.data.repository

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class WebDavRepository(
    private val context: Context,
    private val exportRepository: ExportRepository,
) {
    private val urlKey = stringPreferencesKey("url")
    private val usernameKey = stringPreferencesKey("username")
    private val passwordKey = stringPreferencesKey("password")
    private val fileNameKey = stringPreferencesKey("file_name")

    /**
     * Missing keys read as empty strings, except the file name, which defaults to
     * dram-package.zip.
     */
    val settings: Flow<WebDavSettings> = context.webDavDataStore.data.map { prefs ->
        WebDavSettings(
            url = prefs[urlKey].orEmpty(),
            username = prefs[usernameKey].orEmpty(),
            password = prefs[passwordKey].orEmpty(),
            fileName = prefs[fileNameKey] ?: "dram-package.zip",
        )
    }

    suspend fun save(settings: WebDavSettings) {
        context.webDavDataStore.edit { prefs ->
            prefs[urlKey] = settings.url.trim()
            prefs[usernameKey] = settings.username.trim()
            prefs[passwordKey] = settings.password
            prefs[fileNameKey] = settings.fileName.trim().ifBlank { "dram-package.zip" }
        }
    }

    /**
     * The whole archive is built in memory first, so Content-Length can be set from its size.
     */
    suspend fun upload(settings: WebDavSettings) = withContext(Dispatchers.IO) {
        val bytes = exportRepository.exportAllData()
        request(settings, "PUT", targetUrl(settings)) { connection ->
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/zip")
            connection.setRequestProperty("Content-Length", bytes.size.toString())
            connection.outputStream.use { it.write(bytes) }
        }
    }

    /**
     * The archive goes through a temporary file because importFrom takes a Uri, not bytes.
     */
    suspend fun download(settings: WebDavSettings): ImportResult = withContext(Dispatchers.IO) {
        val bytes = request(settings, "GET", targetUrl(settings)) { connection ->
            connection.inputStream.use { it.readBytes() }
        }
        val temp = File(context.cacheDir, "${System.currentTimeMillis()}.zip")
        try {
            temp.writeBytes(bytes)
            exportRepository.importFrom(
                Uri.fromFile(temp),
                ExportSelection(
                    allData = true,
                ),
                ImportMode.Overwrite,
            )
        } finally {
            // Runs even when the import throws, so the staged copy never stays in the cache.
            temp.delete()
        }
    }

    /**
     * Depth 0 asks only about the folder itself; any 2xx reply counts as a passed test.
     */
    suspend fun test(settings: WebDavSettings): Unit = withContext(Dispatchers.IO) {
        request(settings, "PROPFIND", directoryUrl(settings)) { connection ->
            connection.setRequestProperty("Depth", "0")
            connection.inputStream.use { it.readBytes() }
        }
        // Discards the bytes the block returned so the function yields Unit.
        Unit
    }

    private fun targetUrl(settings: WebDavSettings): String =
        directoryUrl(settings).trimEnd('/') + "/" + settings.fileName.trim().trimStart('/')

    private fun directoryUrl(settings: WebDavSettings): String {
        val raw = settings.url.trim()
        // A URL without a scheme is assumed to be HTTPS.
        return if (raw.startsWith("http://") || raw.startsWith("https://")) raw else "https://$raw"
    }

    // Runs the block on a configured connection and fails on any non-2xx response code.
    private fun <T> request(
        settings: WebDavSettings,
        method: String,
        url: String,
        block: (HttpURLConnection) -> T,
    ): T {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            useMethod(method)
            // Timeouts are in milliseconds: 15 seconds to connect, 60 to read.
            connectTimeout = 15_000
            readTimeout = 60_000
            doInput = true
            // A blank username sends no Authorization header at all.
            if (settings.username.isNotBlank()) {
                val credential = "${settings.username}:${settings.password}"
                val token = Base64.getEncoder().encodeToString(credential.toByteArray())
                setRequestProperty("Authorization", "Basic $token")
            }
        }
        try {
            // The block writes or reads the body first; only then is the status code fetched and
            // checked.
            val result = block(connection)
            val code = connection.responseCode
            if (code !in 200..299) {
                // error throws IllegalStateException whose message is just the numeric code.
                error(code.toString())
            }
            return result
        } finally {
            connection.disconnect()
        }
    }

    // HttpURLConnection takes only the HTTP/1.1 verbs; WebDAV's PROPFIND goes into its method field,
    // on the connection and on the connection an HTTPS wrapper delegates to.
    private fun HttpURLConnection.useMethod(method: String) {
        try {
            requestMethod = method
        } catch (e: ProtocolException) {
            // Writes the verb straight into the base class's method field on this connection.
            val field = HttpURLConnection::class.java.getDeclaredField("method").apply { isAccessible = true }
            field.set(this, method)
            // Walks up the class chain for a field named delegate and, if it holds an
            // HttpURLConnection, sets the same verb there; with no such field only this connection
            // changes.
            generateSequence<Class<*>>(javaClass) { it.superclass }
                .firstNotNullOfOrNull { type -> type.declaredFields.firstOrNull { it.name == "delegate" } }
                ?.apply { isAccessible = true }
                ?.get(this)
                ?.let { if (it is HttpURLConnection) field.set(it, method) }
        }
    }
}
