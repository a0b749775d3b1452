package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.brarinex.app.data.AppContainer
import com.brarinex.app.subtitle.LocalAsrEngines

/**
 * Imports a Whisper model file, selects it as the local recognition model and
 * reports the outcome in [status].
 */
internal suspend fun importWhisperModel(
    container: AppContainer,
    uri: Uri,
    status: MutableState<in String>
) {
    runCatching { container.whisperModelStore.importFromFile(uri, null) }
        .onSuccess { info ->
            container.aiSettingsRepository.setWhisperModel(info.path, info.name)
            // The engine switches only after a successful import and after the model path is
            // saved. On failure, only the status message changes.
            container.aiSettingsRepository.setLocalRecognitionEngine(LocalAsrEngines.WHISPER)
            status.value = "已导入 Whisper 模型：${info.name}"
        }
        .onFailure { status.value = "Whisper 模型导入失败：${it.message}" }
}
