/*
 * Composes the AI subtitle settings: the speech recognition, translation and local model pages,
 * plus the one-line status texts shown for them. The recognition and translation sections copy
 * stored AiSettings fields into local editable states and write them back through
 * aiSettingsRepository only when 保存 is pressed, while choosing a local engine or removing a model
 * writes at once. ApiEndpointFields serves both API pages, filling fields from a preset and
 * fetching model lists on the IO dispatcher. Results and errors are reported by writing a line of
 * text into the caller's status state.
 */
package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.AiSettings
import com.brarinex.app.subtitle.ApiModelClient
import com.brarinex.app.subtitle.LocalAsrEngine
import com.brarinex.app.subtitle.LocalAsrEngines
import com.brarinex.app.subtitle.WhisperEnvironment
import com.brarinex.app.ui.components.SectionLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Provider presets of the recognition and translation pages; "Custom" keeps what the user types. */
internal val ASR_API_PRESETS = listOf(
    ApiPreset("OpenAI", "OpenAI", "https://api.openai.com/v1", listOf("whisper-1", "gpt-4o-mini-transcribe")),
    ApiPreset("Gemini", "Gemini", "https://generativelanguage.googleapis.com/v1beta", listOf("gemini-2.0-flash")),
    ApiPreset("Custom", "自定义", "", emptyList()),
)
/**
 * The Gemini entry's base URL differs from the one in the recognition list. Picking Custom leaves
 * the address field as typed, since its URL is blank, and clears any fetched model chips, since
 * its model list is empty.
 */
internal val TRANSLATION_API_PRESETS = listOf(
    ApiPreset("OpenAI", "OpenAI", "https://api.openai.com/v1", listOf("gpt-4o-mini")),
    ApiPreset("Gemini", "Gemini", "https://generativelanguage.googleapis.com/v1beta/openai", listOf("gemini-2.0-flash")),
    ApiPreset("Custom", "自定义", "", emptyList()),
)

/** The sherpa-onnx engines listed under "更多本地字幕模型". */
internal val LOCAL_ASR_MODEL_DOWNLOADS: List<LocalAsrEngine> = LocalAsrEngines.experimental

/**
 * The local branch picks the model name by engine: Whisper and Vosk have their own name fields,
 * and other engines read their extra-model entry. A missing model path is checked first; only
 * Whisper then also needs a ready environment report, so an imported Whisper model with a failing
 * report shows the report's statusLine instead of the model name.
 */
fun recognitionStatus(ai: AiSettings, r: WhisperEnvironment.Report): String {
    if (ai.recognitionProvider == "Api") {
        return if (ai.asrReady) "API：${ai.asrModel}" else "API：未配置（需要地址、Key 与模型）"
    }
    val engine = LocalAsrEngines.byId(ai.localRecognitionEngine)
    val model = if (LocalAsrEngines.isWhisper(engine.id)) ai.whisperModelName else if (LocalAsrEngines.isVosk(engine.id)) ai.voskModelName else ai.extraLocalModel(engine.id).name
    return when {
        ai.localModelPath(engine.id).isNullOrBlank() -> "本地 ${engine.label}：尚未导入模型"
        LocalAsrEngines.isWhisper(engine.id) && !r.isReady -> "本地 ${engine.label}：${r.statusLine}"
        else -> "本地 ${engine.label}：$model"
    }
}

/**
 * For example, model gpt-4o-mini with target 简体中文 gives "gpt-4o-mini → 简体中文".
 */
fun translationStatus(ai: AiSettings): String =
    if (ai.translationReady) "${ai.transModel} → ${ai.targetLang}" else "未配置（需要地址、Key 与模型）"

/**
 * Whisper shows 未导入 whenever no model is imported, whatever the report says. Example: Vosk
 * imported, Whisper imported with a failing report and one ready extra engine give "Vosk 已导入 ·
 * Whisper 环境未通过 · 其他 1 个".
 */
fun localModelStatus(ai: AiSettings, r: WhisperEnvironment.Report): String {
    val extra = LOCAL_ASR_MODEL_DOWNLOADS.count { ai.extraLocalModel(it.id).ready }
    return listOf(
        "Vosk " + if (ai.voskReady) "已导入" else "未导入",
        "Whisper " + if (!ai.whisperReady) "未导入" else if (r.isReady) "已导入" else "环境未通过",
        "其他 $extra 个",
    ).joinToString(" · ")
}

@Composable
private fun SettingsField(state: MutableState<String>, label: String, placeholder: String = "") {
    // Each keystroke goes straight into the caller's state; nothing is stored until a section's 保存
    // writes it.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
    )
}

/** Preset chips, base URL, key and model, with the model list fetched from the endpoint. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ApiEndpointFields(
    presets: List<ApiPreset>,
    provider: MutableState<String>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    model: MutableState<String>,
    scope: CoroutineScope,
    status: MutableState<in String>,
) {
    // Remembered without keys: fetched names survive recomposition but start empty each time these
    // fields enter composition.
    val models = remember { mutableStateOf(emptyList<String>()) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only non-blank preset values overwrite the address and model fields, and the chip list
        // is always replaced by the preset's own models, even an empty one.
        presets.forEach { preset ->
            FilterChip(
                selected = provider.value == preset.id,
                onClick = {
                    provider.value = preset.id
                    if (preset.baseUrl.isNotBlank()) baseUrl.value = preset.baseUrl
                    if (preset.defaultModel.isNotBlank()) model.value = preset.defaultModel
                    models.value = preset.models
                },
                label = { Text(preset.label) },
            )
        }
    }
    SettingsField(baseUrl, "API 地址", "https://…/v1")
    SettingsField(apiKey, "API Key")
    SettingsField(model, "模型")
    OutlinedButton(onClick = {
        scope.launch {
            // Lists models with the address and key as currently typed, so it works before saving;
            // the call runs on the IO dispatcher, and an exception becomes a 获取模型失败 line in status
            // instead of escaping the coroutine.
            runCatching { withContext(Dispatchers.IO) { ApiModelClient.listModels(baseUrl.value, apiKey.value) } }
                .onSuccess { models.value = it; status.value = "获取到 ${it.size} 个模型" }
                .onFailure { status.value = "获取模型失败：${it.message}" }
        }
    }) { Text("获取模型列表") }
    // Tapping a fetched name only sets the model field; it is stored with the rest on 保存.
    if (models.value.isNotEmpty()) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            models.value.forEach { m -> FilterChip(selected = model.value == m, onClick = { model.value = m }, label = { Text(m) }) }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AiRecognitionSection(
    scope: CoroutineScope,
    container: AppContainer,
    whisperReport: WhisperEnvironment.Report,
    ai: State<AiSettings>,
    status: MutableState<in String>,
    onNavigate: (String) -> Unit,
) {
    val s = ai.value
    // Each field is remembered with its stored value as key, so typed text survives recomposition
    // and is replaced whenever that stored value changes, such as after saving.
    val asrLang = remember(s.asrLanguage) { mutableStateOf(s.asrLanguage) }
    val asrPrompt = remember(s.asrPrompt) { mutableStateOf(s.asrPrompt) }
    val provider = remember(s.asrApiProvider) { mutableStateOf(s.asrApiProvider) }
    val baseUrl = remember(s.asrBaseUrl) { mutableStateOf(s.asrBaseUrl) }
    val apiKey = remember(s.asrApiKey) { mutableStateOf(s.asrApiKey) }
    val model = remember(s.asrModel) { mutableStateOf(s.asrModel) }
    SectionLabel("识别方式")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { RecognitionProviderChips(scope, container, ai) }
    Text(recognitionStatus(s, whisperReport), style = MaterialTheme.typography.bodySmall)
    // The branch follows the stored recognition provider, not an unsaved local choice.
    if (s.recognitionProvider == "Api") {
        ApiEndpointFields(ASR_API_PRESETS, provider, baseUrl, apiKey, model, scope, status)
    } else {
        SectionLabel("本地引擎")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Engine chips write the choice at once, unlike the fields below, which wait for 保存.
            LocalAsrEngines.all.forEach { engine ->
                FilterChip(
                    selected = s.localRecognitionEngine == engine.id,
                    onClick = { scope.launch { container.aiSettingsRepository.setLocalRecognitionEngine(engine.id) } },
                    label = { Text(engine.label) },
                )
            }
        }
        OutlinedButton(onClick = { onNavigate("ai_models") }) { Text("管理本地模型") }
    }
    AsrLangField(asrLang)
    AsrPromptField(asrPrompt)
    // In API mode every endpoint field is written with "Api" as the provider; in local mode only
    // language and prompt are written, as the endpoint fields are not shown then. status is set
    // after the write returns.
    Button(onClick = {
        scope.launch {
            if (s.recognitionProvider == "Api") {
                container.aiSettingsRepository.setTranscription(
                    baseUrl.value, apiKey.value, model.value, asrLang.value, asrPrompt.value, "Api", provider.value,
                )
            } else {
                container.aiSettingsRepository.setLocalTranscriptionOptions(asrLang.value, asrPrompt.value)
            }
            status.value = "已保存识别设置"
        }
    }) { Text("保存") }
}

@Composable
fun AiTranslationSection(
    scope: CoroutineScope,
    container: AppContainer,
    ai: State<AiSettings>,
    status: MutableState<in String>,
) {
    val s = ai.value
    // Same pattern as the recognition section, keyed on the stored translation fields; translation
    // has no local mode, so the endpoint fields are always shown.
    val provider = remember(s.transApiProvider) { mutableStateOf(s.transApiProvider) }
    val baseUrl = remember(s.transBaseUrl) { mutableStateOf(s.transBaseUrl) }
    val apiKey = remember(s.transApiKey) { mutableStateOf(s.transApiKey) }
    val model = remember(s.transModel) { mutableStateOf(s.transModel) }
    val targetLang = remember(s.targetLang) { mutableStateOf(s.targetLang) }
    val stylePrompt = remember(s.transStylePrompt) { mutableStateOf(s.transStylePrompt) }
    Text(translationStatus(s), style = MaterialTheme.typography.bodySmall)
    ApiEndpointFields(TRANSLATION_API_PRESETS, provider, baseUrl, apiKey, model, scope, status)
    SettingsField(targetLang, "目标语言", "简体中文")
    SettingsField(stylePrompt, "翻译风格提示词")
    Button(onClick = {
        scope.launch {
            container.aiSettingsRepository.setTranslation(
                baseUrl.value, apiKey.value, model.value, targetLang.value, stylePrompt.value, provider.value,
            )
            status.value = "已保存翻译设置"
        }
    }) { Text("保存") }
}

@Composable
fun LocalModelsSection(
    whisperReport: WhisperEnvironment.Report,
    ai: State<AiSettings>,
    voskModelLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    scope: CoroutineScope,
    container: AppContainer,
    status: MutableState<in String>,
    whisperModelLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    extraLocalModelLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    extraModelImportTarget: MutableState<LocalAsrEngine?>,
) {
    // Built once per set of inputs and rebuilt only when a key changes; the keys are the State
    // objects themselves, not their values, so a settings change does not rebuild it and is seen
    // only where ai is read.
    val content = remember(whisperReport, ai, voskModelLauncher, scope, container, status, whisperModelLauncher, extraLocalModelLauncher, extraModelImportTarget) {
        SettingsSpeechModelsContent(
            whisperReport, ai, voskModelLauncher, scope, container, status,
            whisperModelLauncher, extraLocalModelLauncher, extraModelImportTarget,
        )
    }
    content()
}

@Composable
internal fun SettingsVoskButtonLabel(ai: State<AiSettings>) {
    // Reads ai.value here, so the label follows the stored settings as they change.
    Text(if (ai.value.voskReady) "更换模型" else "导入模型 (zip)")
}

@Composable
internal fun SettingsWhisperButtonLabel(ai: State<AiSettings>) {
    Text(if (ai.value.whisperReady) "更换模型" else "导入模型 (.bin/.gguf)")
}

internal suspend fun removeVoskModel(container: AppContainer, status: MutableState<in String>) {
    // Files are cleared on the IO dispatcher before the stored path and name are reset; an
    // exception from clear stops before the settings or status change.
    withContext(Dispatchers.IO) { container.voskModelStore.clear() }
    container.aiSettingsRepository.setVoskModel(null, "")
    status.value = "已移除 Vosk 模型"
}

internal suspend fun removeWhisperModel(container: AppContainer, status: MutableState<in String>) {
    // Same order as removeVoskModel, for the Whisper store and settings.
    withContext(Dispatchers.IO) { container.whisperModelStore.clear() }
    container.aiSettingsRepository.setWhisperModel(null, "")
    status.value = "已移除 Whisper 模型"
}

/**
 * No model is fetched from here: the engine's package comes from the source its hint names, and
 * is then imported with the row's import button.
 */
internal suspend fun showExtraLocalModelDownloadHint(container: AppContainer, info: LocalAsrEngine, status: MutableState<in String>) {
    // Takes one snapshot of the current settings; the text is not updated if the model is imported
    // afterwards.
    val model = container.aiSettingsRepository.settings.first().extraLocalModel(info.id)
    status.value = if (model.ready) "${info.label} 模型已导入：${model.name}" else "请先下载 ${info.modelHint}，再点「导入」选择模型包"
}

internal suspend fun removeExtraLocalModel(container: AppContainer, info: LocalAsrEngine, status: MutableState<in String>) {
    // Clears only this engine's files and settings entry, keyed by its id.
    withContext(Dispatchers.IO) { container.localAsrModelStore.clear(info.id) }
    container.aiSettingsRepository.setExtraLocalModel(info.id, null, "")
    status.value = "已移除 ${info.label} 模型"
}

@Composable
internal fun ExtraLocalModelRow(
    info: LocalAsrEngine,
    name: String,
    ready: Boolean,
    onImport: () -> Unit,
    onDownload: () -> Unit,
    onRemove: () -> Unit,
) {
    Text(
        "${info.label}：" + if (ready) name else "尚未导入",
        style = MaterialTheme.typography.bodyMedium,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onImport) { Text(if (ready) "更换" else "导入") }
        OutlinedButton(onClick = onDownload) { Text("下载说明") }
        // The 移除 button appears only once a model is ready.
        if (ready) OutlinedButton(onClick = onRemove) { Text("移除") }
    }
}
