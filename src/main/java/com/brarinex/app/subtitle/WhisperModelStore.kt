/*
 * Imports a user-picked whisper.cpp model from a content URI into app-private storage and reports
 * where it was stored. importFromFile resolves a name, checks or sniffs the extension, and copies
 * the stream into a staging directory. It then swaps that directory into the model directory, so
 * an empty copy never replaces the old model. currentModelPath and clear read and remove that same
 * directory.
 */
package com.brarinex.app.subtitle

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 模型存储：从用户所选文件导入 whisper.cpp 模型。
 */
class WhisperModelStore(private val context: Context) {
    /**
     * Holds the imported model; it is deleted and replaced as a whole on every import.
     */
    private val baseDir: File = File(context.filesDir, "whisper-model")
    /**
     * Rebuilt at the start of each import and renamed onto baseDir once the copy succeeds.
     */
    private val stagingDir: File = File(context.filesDir, "whisper-model-staging")

    data class ModelInfo(val path: String, val name: String)

    suspend fun importFromFile(modelUri: Uri, displayName: String?): ModelInfo {
        return withContext(Dispatchers.IO) {
            // A blank caller name falls back to the resolver's display name; only these two
            // sources count as a real name for the extension check below.
            val nameFromCallerOrResolver = displayName?.takeIf { it.isNotBlank() } ?: queryDisplayName(modelUri)
            val rawName =
                nameFromCallerOrResolver
                    ?: modelUri.lastPathSegment?.substringAfterLast('/')?.substringAfterLast('\\')
                    ?: "whisper-model.bin"
            val safeDisplayName = sanitizeFileName(rawName)
            val extFromName = safeDisplayName.substringAfterLast('.', "").lowercase().ifBlank { null }

            // A wrong extension is rejected only when the name came from the caller or resolver; a
            // URI path name falls through instead, so a path segment "doc.txt" becomes
            // "doc.txt.bin" or "doc.txt.gguf".
            if (extFromName != null && extFromName !in SUPPORTED_EXTENSIONS && nameFromCallerOrResolver != null) {
                error("请选择 whisper.cpp 模型文件（.bin 或 .gguf）")
            }

            val ext =
                when {
                    extFromName != null && extFromName in SUPPORTED_EXTENSIONS -> extFromName
                    else -> sniffModelExtension(modelUri) ?: "bin"
                }
            val finalName =
                when {
                    extFromName != null && extFromName in SUPPORTED_EXTENSIONS -> safeDisplayName
                    else -> "$safeDisplayName.$ext"
                }

            // 先写入暂存目录，校验通过后再替换正式目录
            if (stagingDir.exists()) stagingDir.deleteRecursively()
            stagingDir.mkdirs()
            // On disk the file is named only by its extension; the display name appears only in
            // the returned ModelInfo.
            val stagedFile = File(stagingDir, "model.$ext")

            context.contentResolver.openInputStream(modelUri)?.use { input ->
                stagedFile.outputStream().use { out -> input.copyTo(out) }
            } ?: error("无法读取所选模型文件")

            // baseDir is deleted only after this check passes, so an empty or failed copy leaves
            // the existing model in place.
            if (!stagedFile.isFile || stagedFile.length() <= 0L) {
                stagingDir.deleteRecursively()
                error("模型文件为空或导入失败")
            }

            if (baseDir.exists()) baseDir.deleteRecursively()
            // If the rename fails, the staged file is copied into a freshly created baseDir
            // instead.
            if (!stagingDir.renameTo(baseDir)) {
                baseDir.mkdirs()
                stagedFile.copyTo(File(baseDir, stagedFile.name), overwrite = true)
                stagingDir.deleteRecursively()
            }

            val modelPath = File(baseDir, stagedFile.name).absolutePath
            ModelInfo(modelPath, finalName)
        }
    }

    /**
     * Returns the first regular file with a supported extension, or null when the directory is
     * missing or has none.
     */
    fun currentModelPath(): String? {
        return baseDir
            .listFiles()
            ?.firstOrNull { f ->
                f.isFile && f.extension.lowercase() in SUPPORTED_EXTENSIONS
            }
            ?.absolutePath
    }

    fun clear() {
        if (baseDir.exists()) baseDir.deleteRecursively()
    }

    private fun queryDisplayName(uri: Uri): String? =
        runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0 && cursor.moveToFirst()) {
                    cursor.getString(index)?.takeIf { it.isNotBlank() }
                } else {
                    null
                }
            }
        }.getOrNull()

    // 通过文件头的 "GGUF" 魔数识别格式
    private fun sniffModelExtension(uri: Uri): String? =
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val head = ByteArray(4)
                // A single read may return fewer than four bytes; any result other than exactly
                // four yields null, and the caller then uses "bin".
                val read = input.read(head)
                when {
                    read == 4 && head.contentEquals(byteArrayOf(0x47, 0x47, 0x55, 0x46)) -> "gguf"
                    else -> null
                }
            }
        }.getOrNull()

    private fun sanitizeFileName(name: String): String {
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        // Characters invalid on common file systems become underscores, so "a:b" becomes "a_b"; a
        // blank result falls back to "whisper-model".
        val cleaned = base.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        return cleaned.ifBlank { "whisper-model" }
    }

    private companion object {
        val SUPPORTED_EXTENSIONS = setOf("bin", "gguf")
    }
}
