/*
 * Shows the player look panel with the current config and an adapter that sends the panel's config
 * transforms on to the editor.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.components.PlayerLookPanel
import com.brarinex.app.ui.components.ThemeEditor

@Composable
internal fun PlayerLookPanelContent(config: SerializableThemeConfig, editor: ThemeEditor) {
  // Keyed on editor, so recompositions reuse one adapter until the editor changes.
  val apply = remember(editor) { PlayerLookApplyReference(editor) }
  PlayerLookPanel(config, apply)
}
