/*
 * Adapts a ThemeEditor to the function type that the shelf display panel takes, so the panel can
 * apply config transforms.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.components.ThemeEditor

/**
 * 把面板给出的配置变换转交给 ThemeEditor。
 */
internal class ShelfApplyReference(private val editor: ThemeEditor) :
  (((SerializableThemeConfig) -> SerializableThemeConfig) -> Unit) {
  /**
   * Forwards the transform unchanged; the only state held is the editor.
   */
  override fun invoke(transform: (SerializableThemeConfig) -> SerializableThemeConfig) {
    editor.edit(transform)
  }
}
