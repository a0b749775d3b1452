/*
 * Copies the picked image in through the drama repository, then saves the stored result as this
 * work's player background.
 */
package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.brarinex.app.data.AppContainer

suspend fun applyPlayerBackground(
    container: AppContainer,
    uri: Uri,
    workId: Long,
    status: MutableState<String>,
) {
    val stored = container.dramaRepository.importPlayerBackground(uri)
    // This runs only after the import returns; if either call throws, the exception reaches the
    // caller and status is not updated.
    container.dramaRepository.updateWorkPlayerBackground(workId, stored)
    status.value = "已设置该文件夹的播放器背景图"
}
