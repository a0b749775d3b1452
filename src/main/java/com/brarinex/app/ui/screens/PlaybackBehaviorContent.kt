/*
 * Shows the playback behavior settings by giving PlaybackBehaviorPanel the current theme config
 * and a callback that applies config edits through ThemeEditor.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.components.PlaybackBehaviorPanel
import com.brarinex.app.ui.components.ThemeEditor

internal class PlaybackBehaviorContent(
    private val cfg: SerializableThemeConfig,
    private val editor: ThemeEditor,
) {
    @Composable
    operator fun invoke() {
        // The callback is remembered against editor, so recompositions reuse it until the editor
        // changes.
        PlaybackBehaviorPanel(
            cfg,
            remember(editor) {
                { fn: (SerializableThemeConfig) -> SerializableThemeConfig -> editor.edit(fn) }
            }
        )
    }
}
