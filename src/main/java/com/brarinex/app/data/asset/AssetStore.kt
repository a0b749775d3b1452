/*
 * Copies bytes from a URI, a byte array or a stream into a private assets folder under filesDir,
 * and names each file by the SHA-256 hex of its content plus an extension, so identical content is
 * stored once. Each import first writes a uniquely named tmp_ file while hashing it. finalize then
 * either discards that temp file, when a file with the same name already exists, or moves it into
 * place. pruneOrphans and deleteFile remove stored files, and pruneOrphans skips tmp_ names so it
 * leaves imports that are still running alone.
 */
package com.brarinex.app.data.asset

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把任意 URI 写入 app 私有目录 `<filesDir>/assets/`，文件名 = `<sha256>.<ext>`。
 * 相同内容只保存一份。
 */
class AssetStore(private val context: Context) {

    /**
     * The getter calls mkdirs on every access, so the folder is recreated if it is deleted between
     * calls.
     */
    private val dir: File
        get() = File(context.filesDir, "assets").apply { mkdirs() }

    /**
     * 把 URI 对应的字节流拷贝到 assets。同一内容（按 SHA-256）已存在则复用。
     *
     * @return 绝对路径及 SHA-256
     */
    suspend fun importFromUri(uri: Uri, mimeType: String?, displayName: String? = null): StoredAsset = withContext(Dispatchers.IO) {
        // The resolver's reported type takes precedence over the caller's mimeType argument.
        val ext = extensionFor(uri, context.contentResolver.getType(uri) ?: mimeType, displayName)
        val sha = MessageDigest.getInstance("SHA-256")

        val tmp = File(dir, "tmp_${UUID.randomUUID()}")
        // DigestInputStream updates sha as bytes pass through, so one read both hashes the content
        // and writes the temp file. If openInputStream returns null, the temp file is deleted and
        // error throws IllegalStateException.
        context.contentResolver.openInputStream(uri)?.use { input ->
            DigestInputStream(input, sha).use { digestIn ->
                tmp.outputStream().use { out -> digestIn.copyTo(out) }
            }
        } ?: run {
            tmp.delete()
            error("无法读取所选文件：$uri")
        }

        finalize(tmp, ext, sha.digest().toHex())
    }

    /**
     * 直接写入已是 [ByteArray] 的数据。
     */
    suspend fun importBytes(bytes: ByteArray, suggestedName: String, mimeType: String? = null): StoredAsset = withContext(Dispatchers.IO) {
        // Uses the text after the last dot when it is non-blank and at most 8 characters, so
        // "photo.jpeg" gives "jpeg". A name without a dot yields "", which falls back to the MIME
        // type and then to an empty extension.
        val ext = suggestedName.substringAfterLast('.', "").takeIf { it.isNotBlank() && it.length <= 8 }
            ?: mimeType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            ?: ""
        val sha = MessageDigest.getInstance("SHA-256")
        val hash = sha.digest(bytes).toHex()

        val tmp = File(dir, "tmp_${UUID.randomUUID()}")
        tmp.writeBytes(bytes)
        finalize(tmp, ext, hash)
    }

    /**
     * 直接写入 [InputStream]（不关闭传入的流）。
     */
    suspend fun importStream(input: InputStream, suggestedName: String, mimeType: String? = null): StoredAsset = withContext(Dispatchers.IO) {
        val ext = suggestedName.substringAfterLast('.', "").takeIf { it.isNotBlank() && it.length <= 8 }
            ?: mimeType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            ?: ""
        val sha = MessageDigest.getInstance("SHA-256")
        val tmp = File(dir, "tmp_${UUID.randomUUID()}")
        // Only the output stream is closed here, because the DigestInputStream wrapper is never
        // closed; this leaves the caller's stream open.
        tmp.outputStream().use { out ->
            DigestInputStream(input, sha).copyTo(out)
        }
        finalize(tmp, ext, sha.digest().toHex())
    }

    /** 删 [referencedPaths] 集合外的 asset 文件（临时文件除外）。 */
    suspend fun pruneOrphans(referencedPaths: Set<String>) = withContext(Dispatchers.IO) {
        // listFiles returns null on an I/O error, and then nothing is deleted. Paths are compared
        // as exact absolute-path strings.
        dir.listFiles()?.forEach { f ->
            if (f.isFile && !f.name.startsWith("tmp_") && f.absolutePath !in referencedPaths) {
                f.delete()
            }
        }
    }

    /** 删除指定的单个 asset 文件（仅当它位于 assets 目录内时）。 */
    suspend fun deleteFile(path: String) = withContext(Dispatchers.IO) {
        val f = File(path)
        // A file is deleted only when it sits directly in the assets folder, not in a subfolder or
        // elsewhere.
        if (f.isFile && f.parentFile?.absolutePath == dir.absolutePath) {
            f.delete()
        }
    }

    private fun finalize(tmp: File, ext: String, hash: String): StoredAsset {
        // An empty ext gives a bare hash as the file name. The same bytes stored with different
        // extensions become separate files.
        val target = File(dir, if (ext.isEmpty()) hash else "$hash.$ext")
        // An existing target has the same hash-derived name, so the new temp copy is redundant.
        if (target.exists()) {
            tmp.delete()
        } else if (!tmp.renameTo(target)) {
            // rename 失败时退化为 copy
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
        return StoredAsset(path = target.absolutePath, contentHash = hash)
    }

    private fun extensionFor(uri: Uri, mimeType: String?, displayName: String?): String {
        // The candidates are tried in order: displayName, the URI's last path segment, the passed
        // MIME type, the provider's display name, and then the resolver type.
        displayName?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() && it.length <= 8 }?.let { return it }
        uri.lastPathSegment?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() && it.length <= 8 }?.let { return it }
        mimeType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }?.let { return it }
        queryDisplayName(uri)?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() && it.length <= 8 }?.let { return it }
        context.contentResolver.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }?.let { return it }
        return ""
    }

    private fun queryDisplayName(uri: Uri): String? {
        // Only content URIs are queried, and any exception from query becomes null.
        if (uri.scheme != "content") return null
        return runCatching {
            context.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()
    }

    /**
     * Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest gives 64
     * characters.
     */
    private fun ByteArray.toHex(): String =
        joinToString("") { "%02x".format(it) }
}
