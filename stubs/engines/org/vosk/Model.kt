/*
 * Stand-in for Vosk's Model (com.alphacephei:vosk-android, org.vosk), which needs a native library
 * and a downloaded model: it only checks that the model folder is there. See Recognizer.
 */
package org.vosk

import java.io.File
import java.io.IOException

class Model(path: String) : AutoCloseable {
    init {
        if (!File(path, "conf").isDirectory) throw IOException("Failed to create a model")
    }

    override fun close() {}
}
