package com.brarinex.app.ui.screens

import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.components.ThemeEditor

/**
 * 把面板给出的配置变换转交给 ThemeEditor。
 */
internal class SliderBarApplyReference(private val editor: ThemeEditor) :
  (((SerializableThemeConfig) -> SerializableThemeConfig) -> Unit) {
  /**
   * Delegates each transform unchanged to editor.edit; the editor is the only state held.
   */
  override fun invoke(transform: (SerializableThemeConfig) -> SerializableThemeConfig) {
    editor.edit(transform)
  }
}
