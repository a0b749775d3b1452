/*
 * Draws the mini bar's skip-next icon and dims it when there is no next track.
 */
package com.brarinex.app.ui.components

import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.MaterialTheme

/** 迷你播放栏：下一首图标 */
@androidx.compose.runtime.Composable
internal fun MiniBarSkipNextIcon(hasNext: Boolean) {
    // The tint keeps the theme's onSurface color but drops alpha to 0.3 when hasNext is false, so
    // the icon looks faded but stays visible.
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Default.SkipNext,
        contentDescription = "下一首",
        tint = MaterialTheme.colorScheme.onSurface.copy(alpha = if (hasNext) 1f else 0.3f)
    )
}
