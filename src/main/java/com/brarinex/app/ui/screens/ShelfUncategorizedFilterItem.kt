/*
 * Draws the shelf filter chip that uses Long.MIN_VALUE as a sentinel category id in the shared
 * selectedCategory state. The chip's opacity comes from the theme config.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.brarinex.app.data.repository.SerializableThemeConfig

/**
 * Filter chip for works without a category; Long.MIN_VALUE marks that filter.
 */
class ShelfUncategorizedFilterItem(
    private val activeFilter: Long?,
    private val cfg: SerializableThemeConfig,
    private val selectedCategory: MutableState<Long?>
) {
    @Composable
        fun LazyItemScope.Item() {
            // The selected look comes from activeFilter as given. A tap writes to
            // selectedCategory, which this item never reads.
            val isSelected = (activeFilter == Long.MIN_VALUE)
            FilterModeChip(
                "未分类",
                isSelected,
                cfg.shelfCardOpacity,
                { selectedCategory.value = Long.MIN_VALUE }
            )
        }
}
