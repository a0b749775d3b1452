/*
 * Host side (not part of the app): the whisper.cpp binding stands in as JVM code
 * (stubs/engines/com/whispercpp/whisper), so the device facts that WhisperEnvironment checks are
 * set up here as a 64-bit arm64-v8a device with the binding's native libraries extracted would
 * have them: the ABI lists, and the app's native library folder holding the library files.
 */
package com.brarinex.app.stubs

import android.content.Context
import android.os.Build
import org.robolectric.util.ReflectionHelpers
import java.io.File

object WhisperNativeStandIn {
    private val libraries = listOf(
        "libc++_shared.so", "libomp.so", "libggml-base.so", "libggml-cpu.so", "libggml.so",
        "libwhisper.so", "libwhisper_v8fp16_va.so", "libwhisper_jni_fix.so",
    )

    fun install(context: Context) {
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_64_BIT_ABIS", arrayOf("arm64-v8a"))
        val dir = File(context.filesDir.parentFile, "lib").apply { mkdirs() }
        libraries.forEach { File(dir, it).writeText("stand-in: the binding runs as JVM code (com.whispercpp.whisper)\n") }
        context.applicationInfo.nativeLibraryDir = dir.absolutePath
    }
}
