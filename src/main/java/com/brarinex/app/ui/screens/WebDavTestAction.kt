package com.brarinex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.WebDavSettings

internal class WebDavTestAction(
    private val container: AppContainer,
    private val message: MutableState<String>,
) : suspend (WebDavSettings) -> Unit {
    override suspend fun invoke(settings: WebDavSettings) {
        message.value = "正在连接 WebDAV…"
        container.webDavRepository.test(settings)
        // Shown only if test returns normally; an exception goes to the caller, which shows the failure.
        message.value = "WebDAV 连接正常"
    }
}
