/*
 * Imports a user-picked speech model, either a single file or a zip archive, from a content Uri
 * into its own folder under the app's files directory. importModel runs on the IO dispatcher. It
 * empties the folder, derives a file name and picks zip or plain copy from the extension or MIME
 * type. It returns the folder path for archives and the file path otherwise. Any failure deletes
 * the folder before the error is rethrown. clear uses the same id sanitising, so it removes the
 * same folder that importModel writes.
 */
package com.brarinex.app.subtitle

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalAsrModelStore(private val context: Context) {
    data class ModelInfo(
        val path: String,
        val name: String,
    )

    private val baseDir = File(context.filesDir, "local-asr-models")

    suspend fun importModel(
        modelId: String,
        modelUri: Uri,
        displayName: String?,
    ): ModelInfo = withContext(Dispatchers.IO) {
        val safeId = safeModelId(modelId)
        /**
         * Re-importing replaces the old model: its folder is deleted before the new copy starts,
         * so a failed re-import leaves no model for that id.
         */
        val modelDir = File(baseDir, safeId).apply {
            if (exists()) deleteRecursively()
            mkdirs()
        }

        /**
         * The name comes from the first usable source in this order: the caller's non-blank name,
         * the provider's display name, the last Uri segment cut after any slash or backslash, and
         * finally "<safeId>-model".
         */
        val rawName = displayName?.takeIf { it.isNotBlank() }
            ?: queryDisplayName(modelUri)
            ?: modelUri.lastPathSegment?.substringAfterLast('/')?.substringAfterLast('\\')
            ?: "$safeId-model"
        val cleanName = sanitizeFileName(rawName)
        val mime = context.contentResolver.getType(modelUri).orEmpty()
        /**
         * Either signal is enough: "Model.ZIP" counts as an archive, and so does a file named
         * "tokens" whose MIME type is "application/zip".
         */
        val isZip = cleanName.substringAfterLast('.', "").equals("zip", ignoreCase = true) ||
            mime.contains("zip", ignoreCase = true)

        try {
            if (isZip) {
                unzip(modelUri, modelDir)
                // Files are counted across the whole extracted tree, so an archive holding only
                // directory entries is rejected.
                if (modelDir.walkTopDown().count { it.isFile } == 0) {
                    throw IllegalStateException("\u6a21\u578b\u538b\u7f29\u5305\u91cc\u6ca1\u6709\u53ef\u5bfc\u5165\u7684\u6587\u4ef6")
                }
                ModelInfo(modelDir.absolutePath, cleanName)
            } else {
                val outFile = File(modelDir, cleanName)
                context.contentResolver.openInputStream(modelUri)?.use { input ->
                    outFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                } ?: throw IllegalStateException("\u65e0\u6cd5\u8bfb\u53d6\u6240\u9009\u6a21\u578b\u6587\u4ef6")
                if (!outFile.isFile || outFile.length() <= 0L) {
                    throw IllegalStateException("\u6a21\u578b\u6587\u4ef6\u4e3a\u7a7a\u6216\u5bfc\u5165\u5931\u8d25")
                }
                ModelInfo(outFile.absolutePath, cleanName)
            }
        } catch (err: Throwable) {
            // Never leave a partially-imported model folder on disk.
            modelDir.deleteRecursively()
            // Rethrowing the caught Throwable passes the original error, including coroutine
            // cancellation, back to the caller.
            throw err
        }
    }

    fun clear(modelId: String) {
        val dir = File(baseDir, safeModelId(modelId))
        if (dir.exists()) dir.deleteRecursively()
    }

    private fun unzip(zipUri: Uri, targetDir: File) {
        val input = context.contentResolver.openInputStream(zipUri)
            ?: throw IllegalStateException("\u65e0\u6cd5\u8bfb\u53d6\u6240\u9009\u538b\u7f29\u5305")
        // Canonical paths resolve ".." segments and symlinks. An entry such as "../x" therefore
        // resolves outside this path and fails the check below.
        val basePath = targetDir.canonicalPath
        ZipInputStream(input.buffered()).use { zip ->
            val buf = ByteArray(1024 * 64)
            while (true) {
                val entry = zip.nextEntry ?: break
                val outFile = File(targetDir, entry.name)
                // zip-slip guard: every entry must stay under the model directory.
                val outPath = outFile.canonicalPath
                // Adding the separator stops a sibling folder from passing the prefix test, for
                // example ".../local-asr-models/vosk2" against the base
                // ".../local-asr-models/vosk".
                if (outPath != basePath && !outPath.startsWith(basePath + File.separator)) {
                    throw IllegalStateException("\u538b\u7f29\u5305\u8def\u5f84\u5f02\u5e38\uff0c\u5df2\u4e2d\u6b62")
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    // Archives may leave out directory entries, so parent folders are created for
                    // each file.
                    outFile.parentFile?.mkdirs()
                    outFile.outputStream().use { output ->
                        while (true) {
                            val count = zip.read(buf)
                            if (count < 0) break
                            output.write(buf, 0, count)
                        }
                    }
                }
                zip.closeEntry()
            }
        }
    }

    private fun queryDisplayName(uri: Uri): String? {
        // Any provider exception becomes null, so the name chain falls through to the next source.
        return runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0 && cursor.moveToFirst()) {
                        cursor.getString(idx)?.takeIf { it.isNotBlank() }
                    } else {
                        null
                    }
                }
        }.getOrNull()
    }

    /**
     * Example: "FunASR SenseVoice!" is lowercased, each space and "!" becomes "_" to give
     * "funasr_sensevoice_", and trimming leaves "funasr_sensevoice". An id with nothing left after
     * trimming becomes "model".
     */
    private fun safeModelId(modelId: String): String =
        modelId.lowercase().replace(Regex("[^a-z0-9_-]"), "_").trim('_').ifBlank { "model" }

    /**
     * Example: "C:\dir\a:b.bin" keeps only "a:b.bin" after the last backslash, and the colon is
     * replaced to give "a_b.bin".
     */
    private fun sanitizeFileName(name: String): String =
        name.substringAfterLast('/').substringAfterLast('\\').replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "model" }
}
