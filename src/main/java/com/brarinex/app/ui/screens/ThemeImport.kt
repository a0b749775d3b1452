/*
 * Imports a theme package in merge mode and turns the repository's result into a status message;
 * any exception becomes a failure message rather than propagating.
 */
package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.ExportSelection
import com.brarinex.app.data.repository.ImportMode

/**
 * Reads a theme package from [uri], merges it into the current data and
 * reports the outcome in [status].
 */
internal suspend fun importTheme(
    container: AppContainer,
    uri: Uri,
    status: MutableState<String>
) {
    runCatching {
        container.exportRepository.importFrom(
            uri,
            ExportSelection(true, true, true, true, true),
            ImportMode.Merge
        )
    }.onSuccess { result ->
        status.value =
            when {
                // Order matters: an unreadable file is reported first, and any theme count above
                // zero (e.g. 3) wins before the sawJson check, which only separates empty files
                // from packages without themes.
                !result.readable -> "无法读取该文件，请重新选择导出的主题包(.zip)"
                result.themes > 0 -> "已导入 ${result.themes} 个主题并切换"
                !result.sawJson -> "这不是有效的主题包（文件里没有数据）"
                else -> "该文件里没有主题数据，请确认选对了主题包"
            }
    }.onFailure { status.value = "主题导入失败：${it.message}" }
}
