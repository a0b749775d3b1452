/*
 * Persists AiSettings in a Preferences DataStore file named "ai_preferences", storing each field
 * as a string key. The settings flow rebuilds a whole AiSettings from every snapshot and applies
 * the same defaults as the data class. Each setter makes a single edit call, so all of its keys
 * change together. Imported models for extra local engines are stored under keys built from the
 * engine id. Only the ids listed in LocalAsrEngines.extraModelIds are read back.
 */
package com.brarinex.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.brarinex.app.subtitle.LocalAsrEngines
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The property delegate keeps one DataStore per process for this file name, because DataStore must
 * not have two active instances on the same file.
 */
private val Context.aiDataStore: DataStore<Preferences> by preferencesDataStore(name = "ai_preferences")

/** 额外本地识别模型的 id 列表。 */
private val extraLocalModelIds: List<String> = LocalAsrEngines.extraModelIds

class AiSettingsRepository(private val context: Context) {
    private val recognitionProviderKey = stringPreferencesKey("recognition_provider")
    private val localRecognitionEngineKey = stringPreferencesKey("local_recognition_engine")
    private val asrApiProviderKey = stringPreferencesKey("asr_api_provider")
    private val asrBaseUrlKey = stringPreferencesKey("asr_base_url")
    private val asrApiKeyKey = stringPreferencesKey("asr_api_key")
    private val asrModelKey = stringPreferencesKey("asr_model")
    private val asrLanguageKey = stringPreferencesKey("asr_language")
    private val asrPromptKey = stringPreferencesKey("asr_prompt")
    private val transApiProviderKey = stringPreferencesKey("trans_api_provider")
    private val transBaseUrlKey = stringPreferencesKey("trans_base_url")
    private val transApiKeyKey = stringPreferencesKey("trans_api_key")
    private val transModelKey = stringPreferencesKey("trans_model")
    private val targetLangKey = stringPreferencesKey("target_lang")
    private val transStylePromptKey = stringPreferencesKey("trans_style_prompt")
    private val voskPathKey = stringPreferencesKey("vosk_model_path")
    private val voskNameKey = stringPreferencesKey("vosk_model_name")
    private val whisperPathKey = stringPreferencesKey("whisper_model_path")
    private val whisperNameKey = stringPreferencesKey("whisper_model_name")

    /**
     * The flow emits again after every edit to the store. A missing or blank provider or target
     * language falls back to the same defaults the data class uses. The stored engine is passed
     * through LocalAsrEngines.byId, so a missing or unrecognised value becomes whatever engine
     * byId resolves it to. A blank model path becomes null, which keeps voskReady and whisperReady
     * false.
     */
    val settings: Flow<AiSettings> = context.aiDataStore.data.map { p ->
        AiSettings(
            recognitionProvider = p[recognitionProviderKey]?.ifBlank { "Local" } ?: "Local",
            localRecognitionEngine = LocalAsrEngines.byId(p[localRecognitionEngineKey]).id,
            asrApiProvider = p[asrApiProviderKey]?.ifBlank { "OpenAI" } ?: "OpenAI",
            asrBaseUrl = p[asrBaseUrlKey].orEmpty(),
            asrApiKey = p[asrApiKeyKey].orEmpty(),
            asrModel = p[asrModelKey].orEmpty(),
            asrLanguage = p[asrLanguageKey].orEmpty(),
            asrPrompt = p[asrPromptKey].orEmpty(),
            transApiProvider = p[transApiProviderKey]?.ifBlank { "OpenAI" } ?: "OpenAI",
            transBaseUrl = p[transBaseUrlKey].orEmpty(),
            transApiKey = p[transApiKeyKey].orEmpty(),
            transModel = p[transModelKey].orEmpty(),
            targetLang = p[targetLangKey]?.ifBlank { "简体中文" } ?: "简体中文",
            transStylePrompt = p[transStylePromptKey].orEmpty(),
            voskModelPath = p[voskPathKey]?.takeIf { it.isNotBlank() },
            voskModelName = p[voskNameKey].orEmpty(),
            whisperModelPath = p[whisperPathKey]?.takeIf { it.isNotBlank() },
            whisperModelName = p[whisperNameKey].orEmpty(),
            extraLocalModels = extraLocalModelIds.associateWith { id ->
                val path = p[extraModelPathKey(id)]?.takeIf { it.isNotBlank() }
                // Every listed id gets an entry even when nothing is stored for it; that entry has
                // a null path and an empty name.
                val name = p[extraModelNameKey(id)].orEmpty()
                ImportedLocalModel(path, name)
            },
        )
    }

    /**
     * The URL, key, model and style prompt are trimmed, but the provider is stored as given. A
     * blank target language is saved as "简体中文" rather than left empty.
     */
    suspend fun setTranslation(
        baseUrl: String, apiKey: String, model: String, targetLang: String, stylePrompt: String,
        provider: String = "Custom",
    ) {
        context.aiDataStore.edit {
            it[transApiProviderKey] = provider
            it[transBaseUrlKey] = baseUrl.trim()
            it[transApiKeyKey] = apiKey.trim()
            it[transModelKey] = model.trim()
            it[targetLangKey] = targetLang.ifBlank { "简体中文" }
            it[transStylePromptKey] = stylePrompt.trim()
        }
    }

    /**
     * This also sets the recognition provider in the same edit, so saving cloud ASR details and
     * choosing the provider cannot drift apart. The language and prompt keys here are shared with
     * setLocalTranscriptionOptions.
     */
    suspend fun setTranscription(
        baseUrl: String,
        apiKey: String,
        model: String,
        language: String,
        prompt: String,
        recognitionProvider: String,
        apiProvider: String = "Custom",
    ) {
        context.aiDataStore.edit {
            it[asrApiProviderKey] = apiProvider
            it[asrBaseUrlKey] = baseUrl.trim()
            it[asrApiKeyKey] = apiKey.trim()
            it[asrModelKey] = model.trim()
            it[asrLanguageKey] = language.trim()
            it[asrPromptKey] = prompt.trim()
            it[recognitionProviderKey] = recognitionProvider
        }
    }

    suspend fun setRecognitionProvider(provider: String) {
        context.aiDataStore.edit { it[recognitionProviderKey] = provider }
    }

    /**
     * This writes the same language and prompt keys that cloud ASR uses, so local and cloud
     * recognition share these two values. It also forces the provider to "Local".
     */
    suspend fun setLocalTranscriptionOptions(language: String, prompt: String) {
        context.aiDataStore.edit {
            it[asrLanguageKey] = language.trim()
            it[asrPromptKey] = prompt.trim()
            it[recognitionProviderKey] = "Local"
        }
    }

    /**
     * The engine is stored raw; normalisation to a known engine happens only when the settings
     * flow reads it back.
     */
    suspend fun setLocalRecognitionEngine(engine: String) {
        context.aiDataStore.edit { it[localRecognitionEngineKey] = engine }
    }

    /**
     * A null or blank path removes both the path and the name, so no stale name is left behind. A
     * non-blank path is stored without trimming.
     */
    suspend fun setVoskModel(path: String?, name: String) {
        context.aiDataStore.edit {
            if (path.isNullOrBlank()) {
                it.remove(voskPathKey); it.remove(voskNameKey)
            } else {
                it[voskPathKey] = path; it[voskNameKey] = name
            }
        }
    }

    suspend fun setWhisperModel(path: String?, name: String) {
        context.aiDataStore.edit {
            if (path.isNullOrBlank()) {
                it.remove(whisperPathKey); it.remove(whisperNameKey)
            } else {
                it[whisperPathKey] = path; it[whisperNameKey] = name
            }
        }
    }

    suspend fun setExtraLocalModel(id: String, path: String?, name: String) {
        // A blank id is ignored, which stops keys such as "extra_local_model__path" from being
        // written.
        if (id.isBlank()) return
        context.aiDataStore.edit {
            if (path.isNullOrBlank()) {
                it.remove(extraModelPathKey(id)); it.remove(extraModelNameKey(id))
            } else {
                it[extraModelPathKey(id)] = path; it[extraModelNameKey(id)] = name
            }
        }
    }

    /**
     * The id is embedded verbatim, so an id "foo" maps to "extra_local_model_foo_path"; a changed
     * id loses access to its old keys.
     */
    private fun extraModelPathKey(id: String): Preferences.Key<String> = stringPreferencesKey("extra_local_model_${id}_path")
    private fun extraModelNameKey(id: String): Preferences.Key<String> = stringPreferencesKey("extra_local_model_${id}_name")
}
