/*
 * Draws four filter chips, Bottom, Top, Left and Right, for choosing where navigation is placed,
 * inside a FlowRow whose scope the caller passes in. The chip whose label equals cfg.navPlacement
 * shows as selected. Clicking a chip asks ThemeEditor to copy the config with that label as the
 * new navPlacement, and the next recomposition with the updated cfg moves the selection.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.components.ThemeEditor

internal class NavPlacementChips(
    private val cfg: SerializableThemeConfig,
    private val editor: ThemeEditor,
) {
    @Composable
    operator fun invoke(
        scope: FlowRowScope,
    ) {
        // Selection is an exact string match, so a navPlacement with different casing, or any
        // value outside these four, leaves every chip unselected.
        FilterChip(
            selected = cfg.navPlacement == "Bottom",
            onClick = remember(editor) {
                { editor.edit { it.copy(navPlacement = "Bottom") } }
            },
            label = { Text("Bottom") },
            modifier = Modifier,
            enabled = true,
            leadingIcon = null,
            trailingIcon = null,
            interactionSource = null
        )
        // Each onClick is remembered on editor alone, since the label it writes is fixed.
        FilterChip(
            selected = cfg.navPlacement == "Top",
            onClick = remember(editor) {
                { editor.edit { it.copy(navPlacement = "Top") } }
            },
            label = { Text("Top") },
            modifier = Modifier,
            enabled = true,
            leadingIcon = null,
            trailingIcon = null,
            interactionSource = null
        )
        FilterChip(
            selected = cfg.navPlacement == "Left",
            onClick = remember(editor) {
                { editor.edit { it.copy(navPlacement = "Left") } }
            },
            label = { Text("Left") },
            modifier = Modifier,
            enabled = true,
            leadingIcon = null,
            trailingIcon = null,
            interactionSource = null
        )
        FilterChip(
            selected = cfg.navPlacement == "Right",
            onClick = remember(editor) {
                { editor.edit { it.copy(navPlacement = "Right") } }
            },
            label = { Text("Right") },
            modifier = Modifier,
            enabled = true,
            leadingIcon = null,
            trailingIcon = null,
            interactionSource = null
        )
    }
}
