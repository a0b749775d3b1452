package com.brarinex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.WebDavSettings

internal class WebDavUploadAction(
    private val container: AppContainer,
    private val message: MutableState<String>,
) : suspend (WebDavSettings) -> Unit {
    override suspend fun invoke(settings: WebDavSettings) {
        message.value = "正在上传到 WebDAV…"
        container.webDavRepository.upload(settings)
        // Reached only if upload returns without throwing; otherwise the exception goes to the
        // caller, which shows the failure.
        message.value = "已同步到 WebDAV：${settings.fileName}"
    }
}
