/*
 * Stores the picked model file under the engine's id, then saves the returned path and name in the
 * AI settings before switching the active engine.
 */
package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.brarinex.app.data.AppContainer
import com.brarinex.app.subtitle.LocalAsrEngine

/** 导入一份后端的独立本地识别模型，导入成功后设为当前识别引擎。 */
suspend fun importExtraLocalModel(
    container: AppContainer,
    engine: LocalAsrEngine,
    uri: Uri,
    status: MutableState<in String>,
) {
    val result =
        runCatching {
            // No display name is given here, so the name shown later comes from the info returned
            // by the store.
            container.localAsrModelStore.importModel(engine.id, uri, displayName = null)
        }
    result
        .onSuccess { info ->
            container.aiSettingsRepository.setExtraLocalModel(engine.id, info.path, info.name)
            // The switch happens only on success and after the model path is saved, so a failed
            // import keeps the current engine.
            container.aiSettingsRepository.setLocalRecognitionEngine(engine.id)
            status.value = "已导入 ${engine.label} 模型：${info.name}"
        }
        .onFailure { e -> status.value = "${engine.label} 模型导入失败：${e.message}" }
}
