/*
 * Connects the player control icons panel to a theme editor: the panel gets the current config and
 * an onApply callback, and each config-to-config transform it passes to onApply goes unchanged to
 * editor.edit.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.components.PlayerControlIconsPanel
import com.brarinex.app.ui.components.ThemeEditor

@Composable
fun PlayerControlIconsSection(
    container: AppContainer,
    config: SerializableThemeConfig,
    editor: ThemeEditor,
) {
    // The callback is rebuilt only when the editor instance changes.
    val onApply: ((SerializableThemeConfig) -> SerializableThemeConfig) -> Unit = remember(editor) {
        { transform: (SerializableThemeConfig) -> SerializableThemeConfig ->
            editor.edit(transform)
        }
    }
    // Recompositions with the same editor give the panel the same onApply instance.
    PlayerControlIconsPanel(
        container = container,
        config = config,
        onApply = onApply,
    )
}
