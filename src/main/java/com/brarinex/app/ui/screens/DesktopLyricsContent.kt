/*
 * Shows the desktop lyrics settings by handing the app container, the current theme config and an
 * edit callback to DesktopLyricsPanel.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.components.DesktopLyricsPanel
import com.brarinex.app.ui.components.ThemeEditor

internal class DesktopLyricsContent(
    private val container: AppContainer,
    private val cfg: SerializableThemeConfig,
    private val editor: ThemeEditor,
) {
    @Composable
    operator fun invoke() {
        // The callback is remembered per editor, so the panel gets the same lambda across
        // recompositions until the editor changes.
        DesktopLyricsPanel(
            container,
            cfg,
            remember(editor) {
                { fn: (SerializableThemeConfig) -> SerializableThemeConfig -> editor.edit(fn) }
            }
        )
    }
}
