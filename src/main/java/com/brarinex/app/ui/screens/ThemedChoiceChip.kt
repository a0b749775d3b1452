package com.brarinex.app.ui.screens

import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** A single-choice chip whose surface follows the theme's card opacity. */
@Composable
fun ThemedChoiceChip(chipOpacity: Float, selected: Boolean, onClick: () -> Unit, label: String) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = chipOpacity),
            selectedContainerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = chipOpacity),
        ),
    )
}
