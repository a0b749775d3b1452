/*
 * Holds every AI subtitle setting as one immutable value: which recognition provider and local
 * engine are selected, the cloud ASR and translation endpoints, and the imported local model
 * files. The computed flags report whether each path has enough data to run. localModelPath turns
 * an engine id into the model file path for that engine.
 */
package com.brarinex.app.data.repository

import com.brarinex.app.subtitle.LocalAsrEngines

data class AiSettings(
    val recognitionProvider: String = "Local",
    /** 本地识别引擎（Vosk/Whisper/自定义后端 id）。 */
    val localRecognitionEngine: String = "Vosk",
    // ASR
    val asrApiProvider: String = "OpenAI",
    val asrBaseUrl: String = "",
    val asrApiKey: String = "",
    val asrModel: String = "",
    val asrLanguage: String = "",
    val asrPrompt: String = "",
    // 翻译
    val transApiProvider: String = "OpenAI",
    val transBaseUrl: String = "",
    val transApiKey: String = "",
    val transModel: String = "",
    val targetLang: String = "简体中文",
    val transStylePrompt: String = "",
    // 本地模型
    val voskModelPath: String? = null,
    val voskModelName: String = "",
    val whisperModelPath: String? = null,
    val whisperModelName: String = "",
    /** 后端 id → 已导入的本地模型。 */
    val extraLocalModels: Map<String, ImportedLocalModel> = emptyMap(),
) {
    /**
     * Ready only when the URL, key and model are all non-blank; the language and prompt are
     * optional and never checked.
     */
    val asrReady: Boolean get() = asrBaseUrl.isNotBlank() && asrApiKey.isNotBlank() && asrModel.isNotBlank()
    val translationReady: Boolean get() = transBaseUrl.isNotBlank() && transApiKey.isNotBlank() && transModel.isNotBlank()
    val voskReady: Boolean get() = !voskModelPath.isNullOrBlank()
    val whisperReady: Boolean get() = !whisperModelPath.isNullOrBlank()
    /**
     * An id with no stored entry gets a freshly built ImportedLocalModel instead of null, so
     * callers can read its fields without a null check.
     */
    fun extraLocalModel(id: String): ImportedLocalModel = extraLocalModels[id] ?: ImportedLocalModel()

    /** 某本地后端当前所选模型路径（内置后端走专属字段；其余走后端绑定）。 */
    fun localModelPath(engineId: String = localRecognitionEngine): String? {
        // The id is normalised through LocalAsrEngines.byId before matching, so the two built-in
        // engines read their dedicated fields and every other engine reads the extraLocalModels
        // binding.
        val id = LocalAsrEngines.byId(engineId).id
        return when (id) {
            "Vosk" -> voskModelPath
            "Whisper" -> whisperModelPath
            else -> extraLocalModel(engineId).path
        }
    }
}
