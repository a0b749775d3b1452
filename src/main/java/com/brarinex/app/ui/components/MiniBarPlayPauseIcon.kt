/*
 * Shows the mini bar's play/pause toggle icon, tinted with the caller's accent color.
 */
package com.brarinex.app.ui.components

import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow

/** 迷你播放栏：播放/暂停图标 */
@androidx.compose.runtime.Composable
internal fun MiniBarPlayPauseIcon(isPlaying: Boolean, accent: androidx.compose.ui.graphics.Color) {
    // isPlaying true shows the pause glyph and false shows the play arrow; the description text is
    // the same in both states.
    androidx.compose.material3.Icon(
        imageVector = if (isPlaying) androidx.compose.material.icons.Icons.Default.Pause
                      else androidx.compose.material.icons.Icons.Default.PlayArrow,
        contentDescription = "播放/暂停",
        tint = accent
    )
}
