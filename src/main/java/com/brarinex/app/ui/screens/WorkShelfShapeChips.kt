/*
 * Draws one chip per SHELF_SHAPES pair, labelled with the name; tapping a chip stores its value
 * into shelfShape.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class WorkShelfShapeChips(
    private val shelfShape: MutableState<String>,
    private val chipOpacity: Float,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        for ((value, name) in SHELF_SHAPES) {
            // Compares stored values, not names; a shelfShape that matches no pair leaves every
            // chip unselected.
            val selected = shelfShape.value == value
            val onSelectShape: () -> Unit = remember(value) { { shelfShape.value = value } }
            ThemedChoiceChip(chipOpacity, selected, onSelectShape, name)
        }
    }
}
