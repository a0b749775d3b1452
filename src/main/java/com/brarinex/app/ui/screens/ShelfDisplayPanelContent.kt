/*
 * Shows the shelf display panel wired to the editor, followed by a small hint telling where each
 * work's shape in the shuffled view is set.
 */
package com.brarinex.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.components.ShelfDisplayPanel
import com.brarinex.app.ui.components.ThemeEditor

@Composable
internal fun ShelfDisplayPanelContent(config: SerializableThemeConfig, editor: ThemeEditor) {
  // Remembered per editor, so the panel keeps the same adapter until the editor changes.
  val apply = remember(editor) { ShelfApplyReference(editor) }
  ShelfDisplayPanel(config, apply)
  Text(
    "「乱序」视图里每部作品的形状在该作品详情页的「编辑」里单独设置。",
    style = MaterialTheme.typography.bodySmall,
  )
}
