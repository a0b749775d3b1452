/*
 * Draws one "no category" chip, then one chip per category. Each chip writes its id, or null, into
 * the shared categoryId state. The selected highlight is recomputed from that same state on
 * recomposition.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.brarinex.app.data.db.CategoryEntity

internal class WorkCategoryChips(
    private val categoryId: MutableState<Long?>,
    private val chipOpacity: Float,
    private val categories: State<List<CategoryEntity>>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        val selected = categoryId.value == null
        // Remembered without keys, so one lambda is reused across recompositions; it only clears
        // the selection to null.
        val onSelectUncategorized: () -> Unit = remember { { categoryId.value = null } }
        ThemedChoiceChip(chipOpacity, selected, onSelectUncategorized, "无分类")
        for (cat in categories.value) {
            val categorySelected = categoryId.value == cat.id
            // Keyed on cat, so a changed entity rebuilds the lambda with its current id.
            val onSelectCategory: () -> Unit = remember(cat) { { categoryId.value = cat.id } }
            ThemedChoiceChip(chipOpacity, categorySelected, onSelectCategory, cat.name)
        }
    }
}
