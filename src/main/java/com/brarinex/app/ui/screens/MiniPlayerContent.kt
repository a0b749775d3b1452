/*
 * Shows the mini player settings panel bound to the theme config, followed by a short hint line
 * below it. Edits reach ThemeEditor as functions that turn the old config into a new one.
 */
package com.brarinex.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.components.MiniPlayerPanel
import com.brarinex.app.ui.components.ThemeEditor

internal class MiniPlayerContent(
    private val cfg: SerializableThemeConfig,
    private val editor: ThemeEditor,
) {
    @Composable
    operator fun invoke() {
        // The edit lambda is keyed on editor, so each new editor instance gets a fresh callback.
        MiniPlayerPanel(
            cfg,
            remember(editor) {
                { fn: (SerializableThemeConfig) -> SerializableThemeConfig -> editor.edit(fn) }
            }
        )
        // The hint tells the user that the mini player has a ✕ on its right for closing current
        // playback.
        Text(
            text = "迷你播放器右侧有 ✕ 可随时关闭当前播放。",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
