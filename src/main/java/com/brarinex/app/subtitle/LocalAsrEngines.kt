/*
 * Describes the local speech-recognition engines as LocalAsrEngine entries, split into a built-in
 * list and an experimental list that are joined into `all`. Every lookup goes through byId, which
 * falls back to the first entry of `all` (Vosk) for a null or unknown id, so the is* checks answer
 * for that fallback too.
 */
package com.brarinex.app.subtitle

object LocalAsrEngines {
    const val VOSK = "Vosk"
    const val WHISPER = "Whisper"
    const val SENSEVOICE = "sensevoice"
    const val FUNASR_SENSEVOICE = "funasr_sensevoice"
    const val PARAFORMER = "paraformer"
    const val MOONSHINE = "moonshine"

    /**
     * Order matters here: the first built-in entry is the default that byId returns when no id
     * matches.
     */
    val builtIn = listOf(
        LocalAsrEngine(
            id = VOSK,
            label = "Vosk",
            requestType = "ASR",
            modelHint = "alphacephei.com/vosk/models",
            supportsModelFolder = true,
        ),
        LocalAsrEngine(
            id = WHISPER,
            label = "Whisper",
            requestType = "WHISPER_ASR",
            modelHint = "huggingface.co/ggerganov/whisper.cpp",
            supportsModelFolder = true,
        ),
    )

    val experimental = listOf(
        LocalAsrEngine(
            id = SENSEVOICE,
            label = "SenseVoice",
            requestType = "SENSEVOICE_ASR",
            modelHint = "sherpa-onnx SenseVoice ONNX package: model*.onnx + tokens.txt",
            supportsModelFolder = true,
        ),
        LocalAsrEngine(
            id = FUNASR_SENSEVOICE,
            label = "FunASR(SenseVoice)",
            requestType = "FUNASR_SENSEVOICE_ASR",
            modelHint = "sherpa-onnx SenseVoice/FunASR ONNX package: model*.onnx + tokens.txt",
            supportsModelFolder = true,
        ),
        LocalAsrEngine(
            id = PARAFORMER,
            label = "Paraformer",
            requestType = "PARAFORMER_ASR",
            modelHint = "sherpa-onnx Paraformer ONNX package: model*.onnx + tokens.txt",
            supportsModelFolder = true,
        ),
        LocalAsrEngine(
            id = MOONSHINE,
            label = "Moonshine",
            requestType = "MOONSHINE_ASR",
            modelHint = "sherpa-onnx Moonshine v1 ONNX package: preprocess/encode/decoder ONNX files + tokens.txt",
            supportsModelFolder = true,
        ),
    )

    val all: List<LocalAsrEngine> = builtIn + experimental
    /**
     * Holds only the experimental ids, in declaration order.
     */
    val extraModelIds: List<String> = experimental.map { it.id }

    /**
     * The id match is exact and case-sensitive, so byId(null) and byId("whisper") both return the
     * Vosk entry.
     */
    fun byId(id: String?): LocalAsrEngine = all.firstOrNull { it.id == id } ?: all.first()

    fun isWhisper(id: String?): Boolean = byId(id).id == WHISPER

    /**
     * True for null and for any unknown id, because byId falls back to Vosk.
     */
    fun isVosk(id: String?): Boolean = byId(id).id == VOSK

    /**
     * The set holds all four experimental ids and is rebuilt on each call.
     */
    fun isSherpaOnnx(id: String?): Boolean = byId(id).id in setOf(
        SENSEVOICE,
        FUNASR_SENSEVOICE,
        PARAFORMER,
        MOONSHINE,
    )
}
