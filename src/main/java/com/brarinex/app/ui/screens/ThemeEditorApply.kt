/*
 * Adapts a ThemeEditor to a plain function type, so callers can pass a config transform that goes
 * straight to editor.edit.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.components.ThemeEditor

internal class ThemeEditorApply(
    private val editor: ThemeEditor
) : (((SerializableThemeConfig) -> SerializableThemeConfig)) -> Unit {
    override fun invoke(transform: (SerializableThemeConfig) -> SerializableThemeConfig) {
        editor.edit(transform)
    }
}
