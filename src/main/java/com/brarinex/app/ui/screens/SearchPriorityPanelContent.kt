/*
 * Adapts SearchPriorityPanel's one-argument edit callback to apply by fixing editor, so every edit
 * reaches apply paired with the same editor.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composable
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.components.SearchPriorityPanel
import com.brarinex.app.ui.components.ThemeEditor

/**
 * Priority-order controls; each edit is handed to [apply] together with [editor].
 */
@Composable
internal fun SearchPriorityPanelContent(
    config: SerializableThemeConfig,
    editor: ThemeEditor,
    apply: (ThemeEditor, (SerializableThemeConfig) -> SerializableThemeConfig) -> Unit,
) {
    SearchPriorityPanel(config) { edit -> apply(editor, edit) }
}
