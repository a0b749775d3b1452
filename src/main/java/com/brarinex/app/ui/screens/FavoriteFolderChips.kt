/*
 * Draws choice chips for picking a favorites folder and writes the picked folder's id into the
 * shared favFolder state, where null means no folder.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.brarinex.app.data.db.FavoriteFolderEntity

@Composable
fun FlowRowScope.FavoriteFolderChips(
    chipOpacity: Float,
    favFolder: MutableState<Long?>,
    folders: State<List<FavoriteFolderEntity>>
) {
    // Chip for favorites that are in no folder
    ThemedChoiceChip(
        chipOpacity,
        selected = favFolder.value == null,
        onClick = { favFolder.value = null },
        label = "未分类"
    )
    // Chips follow the order of folders.value, and reading that state here redraws the row when
    // the folder list changes.
    for (folder in folders.value) {
        // Each chip compares its own id with the single favFolder value, so a tap moves the
        // highlight to that chip.
        ThemedChoiceChip(
            chipOpacity,
            selected = favFolder.value == folder.id,
            onClick = { favFolder.value = folder.id },
            label = folder.name
        )
    }
}
