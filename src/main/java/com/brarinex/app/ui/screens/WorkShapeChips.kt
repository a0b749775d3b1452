package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * One filter chip per (value, label) pair in [shapes]; the chip whose value
 * equals [selected] is shown as selected, and clicking a chip stores its value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FlowRowScope.WorkShapeChips(
    shapes: List<Pair<String, String>>,
    selected: MutableState<String>,
) {
    // Pairs sharing a value all show as selected at once. The click lambda is remembered per state
    // and key, so recomposition reuses it instead of creating a new one.
    shapes.forEach { (key, label) ->
        val isSelected = selected.value == key
        val set = remember(selected, key) { { selected.value = key } }
        FilterChip(
            selected = isSelected,
            onClick = set,
            label = { Text(label) },
        )
    }
}
