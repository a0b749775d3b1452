/*
 * Shows the slider bar panel, handing it the app container, the current config and an adapter that
 * forwards config transforms to the editor.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.components.SliderBarPanel
import com.brarinex.app.ui.components.ThemeEditor

@Composable
internal fun SliderBarPanelContent(
  container: AppContainer,
  config: SerializableThemeConfig,
  editor: ThemeEditor,
) {
  // Rebuilt only when editor changes.
  val apply = remember(editor) { SliderBarApplyReference(editor) }
  SliderBarPanel(container, config, apply)
}
