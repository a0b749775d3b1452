package com.brarinex.app.ui.screens

import androidx.compose.runtime.MutableState

import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.DramaWorkEntity

// Removes the player background stored for the work and reports it in the status line.
suspend fun clearPlayerBackground(container: AppContainer, work: DramaWorkEntity, status: MutableState<String>) {
    // The status line is set only after this suspending update returns without throwing.
    container.dramaRepository.updateWorkPlayerBackground(work.id, null)
    status.value = "已清除该文件夹的播放器背景图"
}
