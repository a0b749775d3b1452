package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.ExportSelection

/**
 * Writes the theme package to [uri] and reports the outcome in [status].
 */
internal suspend fun exportTheme(
    container: AppContainer,
    uri: Uri,
    status: MutableState<String>
) {
    // Any exception from the export becomes a failure status carrying its message instead of
    // reaching the caller.
    runCatching {
        // Only the first five categories are selected; the rest keep their defaults.
        container.exportRepository.exportTo(
            uri,
            ExportSelection(true, true, true, true, true)
        )
    }.onSuccess { status.value = "已导出主题包" }
        .onFailure { status.value = "主题导出失败：${it.message}" }
}
