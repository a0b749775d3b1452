package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.brarinex.app.data.AppContainer
import com.brarinex.app.subtitle.LocalAsrEngines

/**
 * Imports a Vosk model archive, selects it as the local recognition model and
 * reports the outcome in [status].
 */
internal suspend fun importVoskModel(
    container: AppContainer,
    uri: Uri,
    status: MutableState<in String>
) {
    runCatching { container.voskModelStore.importFromZip(uri, null) }
        .onSuccess { info ->
            container.aiSettingsRepository.setVoskModel(info.path, info.name)
            // The engine switches only after a successful import and once the model path is
            // stored. A failed import leaves both settings unchanged.
            container.aiSettingsRepository.setLocalRecognitionEngine(LocalAsrEngines.VOSK)
            status.value = "已导入识别模型：${info.name}"
        }
        .onFailure { status.value = "模型导入失败：${it.message}" }
}
