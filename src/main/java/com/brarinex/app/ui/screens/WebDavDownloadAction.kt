/*
 * Runs a WebDAV download as a suspend function of the settings, setting the shared message to a
 * progress text before calling the repository and to a result text after it returns.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.WebDavSettings

internal class WebDavDownloadAction(
    private val container: AppContainer,
    private val message: MutableState<String>,
) : suspend (WebDavSettings) -> Unit {
    override suspend fun invoke(settings: WebDavSettings) {
        message.value = "正在从 WebDAV 导入…"
        val stats = container.webDavRepository.download(settings)
        // An unreadable remote file gives a fixed message instead of the per-type counts.
        val result = if (stats.readable) {
            "已从网盘导入：主题 ${stats.themes}、收藏 ${stats.favorites}、标签 ${stats.tags}、感想 ${stats.notes}、记录 ${stats.records}"
        } else {
            "网盘文件不可读取"
        }
        message.value = result
    }
}
