/*
 * Keeps a single Vosk model under filesDir/vosk-model and finds the directory Vosk can load from
 * it. importFromZip deletes that directory, unpacks the chosen zip into it on the IO dispatcher,
 * and then looks for the model root. Both importFromZip and currentModelPath locate that root with
 * findModelRoot, which relies on isModelDir. A new import replaces the stored model even if the
 * import fails, and clear removes it.
 */
package com.brarinex.app.subtitle

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在本机 filesDir/vosk-model 下维护 Vosk 模型目录。
 * 通过「导入 zip」供用户选择模型包。
 */
class VoskModelStore(private val context: Context) {

    /** @param path 模型根目录的绝对路径，传给 org.vosk.Model(path) */
    data class ModelInfo(val path: String, val name: String)

    private val baseDir = File(context.filesDir, "vosk-model")

    /** 解压用户选择的 vosk 模型 zip（zip 顶层可直接含 am/ 与 conf/，或再包一层目录） */
    suspend fun importFromZip(zipUri: Uri, displayName: String?): ModelInfo =
        withContext(Dispatchers.IO) {
            /**
             * The old model is deleted before the Uri is opened, so a failed import also leaves no
             * stored model.
             */
            if (baseDir.exists()) baseDir.deleteRecursively()
            baseDir.mkdirs()

            val input = context.contentResolver.openInputStream(zipUri)
                ?: error("无法读取所选文件")
            val basePath = baseDir.canonicalPath
            // A failure partway removes what was extracted, so no broken model is left behind.
            try {
                ZipInputStream(input.buffered()).use { zis ->
                    val buf = ByteArray(64 * 1024)
                    var entry = zis.nextEntry
                    while (entry != null) {
                        val outFile = File(baseDir, entry.name)
                        // Canonical paths resolve "..", so an entry named "../x" lands outside
                        // basePath and is rejected. Appending the separator to the prefix also
                        // stops a sibling directory such as "vosk-model2" from matching.
                        val outPath = outFile.canonicalPath
                        // Zip Slip 防护：避免条目名 ../ 逃逸到解压目录之外
                        if (outPath != basePath && !outPath.startsWith(basePath + File.separator)) {
                            error("压缩包路径异常，已中止")
                        }
                        if (entry.isDirectory) {
                            outFile.mkdirs()
                        } else {
                            outFile.parentFile?.mkdirs()
                            outFile.outputStream().use { out ->
                                var n = zis.read(buf)
                                // read returns -1 at the end of the current entry, which ends this
                                // entry's copy loop.
                                while (n >= 0) {
                                    out.write(buf, 0, n)
                                    n = zis.read(buf)
                                }
                            }
                        }
                        zis.closeEntry()
                        entry = zis.nextEntry
                    }
                }
            } catch (t: Throwable) {
                baseDir.deleteRecursively()
                throw t
            }

            val modelRoot = findModelRoot(baseDir)
                ?: run {
                    baseDir.deleteRecursively()
                    error("这不是有效的 Vosk 模型压缩包（缺少 am/ 与 conf/ 目录）")
                }
            ModelInfo(
                path = modelRoot.absolutePath,
                name = displayName?.takeIf { it.isNotBlank() } ?: modelRoot.name,
            )
        }

    /** 返回当前已存储的可用模型路径，无则返回 null */
    fun currentModelPath(): String? = findModelRoot(baseDir)?.absolutePath

    fun clear() {
        if (baseDir.exists()) baseDir.deleteRecursively()
    }

    // ---- 内部：识别模型目录（兼容「模型直接在根目录」与「嵌套一到两层子目录」的包结构） ----

    private fun findModelRoot(dir: File): File? {
        if (!dir.exists()) return null
        if (isModelDir(dir)) return dir
        // The search checks the base directory first, then each child, then that child's
        // subdirectories before moving to the next child. The first match wins, and listFiles
        // gives no fixed order.
        val children = dir.listFiles()?.filter { it.isDirectory } ?: return null
        for (child in children) {
            if (isModelDir(child)) return child
            child.listFiles()?.filter { it.isDirectory }?.forEach {
                if (isModelDir(it)) return it
            }
        }
        return null
    }

    /** Vosk 模型目录特征：含 conf/ 且包含 am/ 或 graph/ */
    private fun isModelDir(d: File): Boolean {
        // conf/ must exist, and either am/ or graph/ is enough.
        if (!File(d, "conf").isDirectory) return false
        return File(d, "am").isDirectory || File(d, "graph").isDirectory
    }
}
