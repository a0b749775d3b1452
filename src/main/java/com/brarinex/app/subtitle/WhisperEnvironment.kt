/*
 * Checks whether the device and the installed app can run Whisper natively, turning each check
 * into a labelled Step and collecting the steps into a Report that is ready only when every step
 * passes. report() inspects the device ABI list, the process bitness and each required native
 * library, found either extracted or packed inside the APKs, plus the model file when a path is
 * given. requireReady() runs report() first and throws on any failed step, then loads three
 * libraries and throws with an extra failed step if loading fails.
 */
package com.brarinex.app.subtitle

import android.content.Context
import android.os.Build
import java.io.File
import java.util.zip.ZipFile

object WhisperEnvironment {
    data class Step(
        val label: String,
        val ok: Boolean,
        val detail: String,
    )

    data class Report(
        val steps: List<Step>,
    ) {
        /**
         * An empty step list would count as ready, because all() is true on empty input, but
         * report() always adds at least three steps.
         */
        val isReady: Boolean get() = steps.all { it.ok }
        val statusLine: String get() = if (isReady) "Whisper 环境：可用" else "Whisper 环境：未通过"
        /**
         * Numbers only the failed steps from 1, one per line under the prefix, and ends with a
         * fixed hint line.
         */
        fun message(prefix: String = "Whisper 环境检查未通过"): String {
            if (isReady) return "Whisper 环境检查通过"
            val failedSteps = steps.filterNot { it.ok }
            return buildString {
                append(prefix)
                append('\n')
                failedSteps.forEachIndexed { index, step ->
                    append(index + 1)
                    append(". ")
                    append(step.label)
                    append("：")
                    append(step.detail)
                    append('\n')
                }
                append("请安装新版 arm64-v8a APK，或临时改用 Vosk/API 识别。")
            }.trimEnd()
        }
    }

    private const val REQUIRED_ABI = "arm64-v8a"
    /**
     * report() checks each name with hasNativeLibrary; any absent name fails the runtime-library
     * step and appears in its detail.
     */
    private val requiredLibraries = listOf(
        "libc++_shared.so",
        "libomp.so",
        "libggml-base.so",
        "libggml-cpu.so",
        "libggml.so",
        "libwhisper.so",
        "libwhisper_v8fp16_va.so",
        "libwhisper_jni_fix.so",
    )

    fun report(context: Context, modelPath: String? = null): Report {
        val abiOk = Build.SUPPORTED_ABIS.contains(REQUIRED_ABI)
        val app64Bit = android.os.Process.is64Bit()
        val missingLibraries = requiredLibraries.filterNot { hasNativeLibrary(context, it) }
        // A blank path maps to null, so the model step reports it as not yet imported instead of
        // probing a file.
        val modelFile = modelPath?.takeIf { it.isNotBlank() }?.let(::File)

        return Report(
            buildList {
                add(
                    Step(
                        label = "设备架构",
                        ok = abiOk,
                        detail = if (abiOk) "支持 $REQUIRED_ABI" else "当前为 ${Build.SUPPORTED_ABIS.joinToString()}，Whisper 需要 $REQUIRED_ABI",
                    ),
                )
                add(
                    Step(
                        label = "应用位数",
                        ok = app64Bit,
                        detail = if (app64Bit) "64 位模式" else "当前应用以 32 位模式运行，请安装 $REQUIRED_ABI APK",
                    ),
                )
                add(
                    Step(
                        label = "运行库",
                        ok = missingLibraries.isEmpty(),
                        detail = if (missingLibraries.isEmpty()) "Whisper native 库完整" else "缺少 ${missingLibraries.joinToString()}",
                    ),
                )
                // The model step is only reported when a model path was supplied.
                if (modelPath != null) {
                    add(
                        Step(
                            label = "模型文件",
                            ok = modelFile != null && modelFile.isFile && modelFile.length() > 0L,
                            detail = when {
                                modelPath.isBlank() -> {
                                    "尚未导入 Whisper 模型"
                                }

                                modelFile == null || !modelFile.isFile || modelFile.length() <= 0L -> {
                                    "模型文件不存在或为空，请重新导入"
                                }

                                else -> {
                                    "已导入"
                                }
                            },
                        ),
                    )
                }
            },
        )
    }

    fun requireReady(context: Context, modelPath: String) {
        val initialReport = report(context, modelPath)
        if (!initialReport.isReady) {
            throw WhisperEnvironmentException(initialReport)
        }
        // The elvis chain stops at the first failure, leaving later libraries unattempted; the
        // order is c++_shared, omp, then whisper_jni_fix.
        val loadFailure =
            loadNativeLibrary("c++_shared", "libc++_shared.so")
                ?: loadNativeLibrary("omp", "libomp.so")
                ?: loadNativeLibrary("whisper_jni_fix", "libwhisper_jni_fix.so")
        if (loadFailure != null) {
            // All earlier steps passed at this point, so the new report fails only on the appended
            // load step, and its message lists just that failure.
            val report = Report(
                initialReport.steps + Step(
                    label = "运行库加载",
                    ok = false,
                    detail = loadFailure.message ?: loadFailure.javaClass.simpleName,
                ),
            )
            throw WhisperEnvironmentException(report, loadFailure)
        }
    }

    /**
     * Returns null on success; any Throwable from loadLibrary, including link errors, becomes an
     * IllegalStateException that names the file and wraps the original.
     */
    private fun loadNativeLibrary(shortName: String, fileName: String): Throwable? =
        runCatching { System.loadLibrary(shortName) }
            .fold(onSuccess = { null }, onFailure = {
                IllegalStateException("$fileName 无法加载：${it.message ?: it.javaClass.simpleName}", it)
            })

    private fun hasNativeLibrary(context: Context, libraryName: String): Boolean {
        val nativeDir = context.applicationInfo.nativeLibraryDir
        // An extracted file in the native library directory is the fast path; a blank or missing
        // directory falls through to the APK scan.
        if (!nativeDir.isNullOrBlank() && File(nativeDir, libraryName).isFile) return true

        // Libraries may stay packed inside the base or split APKs instead of being extracted.
        val apkPaths = listOfNotNull(context.applicationInfo.sourceDir) + context.applicationInfo.splitSourceDirs.orEmpty()
        // Entries are looked up only under the required ABI, for example lib/arm64-v8a/libomp.so.
        val entryName = "lib/$REQUIRED_ABI/$libraryName"
        return apkPaths.any { apkPath ->
            runCatching {
                // An unreadable or non-zip path counts as not found instead of failing the whole
                // check, and each archive is closed after its lookup.
                ZipFile(apkPath).use { it.getEntry(entryName) != null }
            }.getOrDefault(false)
        }
    }
}
