/*
 * Draws three filter chips that choose the shelf sort mode. A chip is highlighted when the stored
 * mode equals its key. Tapping a chip calls setSort with that key, the stored scope and the
 * container.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.SerializableThemeConfig

import kotlinx.coroutines.CoroutineScope

/**
 * Chips for choosing the shelf sort mode.
 */
class ShelfSortChipsRow(
    private val cfg: SerializableThemeConfig,
    private val scope: CoroutineScope,
    private val container: AppContainer
) {
    /**
     * Content is an extension on FlowRowScope, so it can only be called inside a FlowRow. The
     * highlight comes from the cfg held by this instance, not from the tap.
     */
    @Composable
        fun FlowRowScope.Content() {
            // Keys are compared to shelfSortMode as exact, case-sensitive strings, so a stored
            // mode that matches none of them leaves all three chips unselected.
            FilterChip(selected = cfg.shelfSortMode == "Custom", onClick = { setSort(scope, container, "Custom") }, label = { Text("自定义") })
            FilterChip(selected = cfg.shelfSortMode == "Time", onClick = { setSort(scope, container, "Time") }, label = { Text("加入时间") })
            FilterChip(selected = cfg.shelfSortMode == "Name", onClick = { setSort(scope, container, "Name") }, label = { Text("名称") })
        }
}
