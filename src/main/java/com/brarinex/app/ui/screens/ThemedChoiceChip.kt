/*
 * Wraps FilterChip so that an unselected chip uses the glass container colour at the caller's
 * opacity; the caller owns the selection and must flip selected itself to keep a single choice.
 */
package com.brarinex.app.ui.screens

import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brarinex.app.ui.components.glassContainerColor

/** Single-choice chip on the translucent card colour; the selected one takes the primary tint. */
@Composable
fun ThemedChoiceChip(chipOpacity: Float, selected: Boolean, onClick: () -> Unit, label: String) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = glassContainerColor(chipOpacity),
            selectedContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.24f),
        ),
    )
}
