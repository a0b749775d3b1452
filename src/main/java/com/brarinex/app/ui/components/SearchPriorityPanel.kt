package com.brarinex.app.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.brarinex.app.data.repository.SearchPriority
import com.brarinex.app.data.repository.SerializableThemeConfig

/** The label each search type shows in the panel. */
private val searchTypeLabels = mapOf(
    SearchPriority.Work to "作品",
    SearchPriority.Favorite to "收藏",
    SearchPriority.Tag to "标签",
    SearchPriority.Note to "感想",
    SearchPriority.Track to "音轨",
    SearchPriority.Subtitle to "字幕",
    SearchPriority.Attachment to "附件",
)

/**
 * The search result order and the blocked types of the theme: one row per type in priority order,
 * moved up or down a place, with a switch that shows (on) or blocks (off) that type.
 */
@Composable
fun SearchPriorityPanel(
    config: SerializableThemeConfig,
    edit: ((SerializableThemeConfig) -> SerializableThemeConfig) -> Unit,
) {
    val order = SearchPriority.normalized(config.searchPriorityOrder)
    SectionLabel("结果顺序（靠前的类型先显示）")
    order.forEachIndexed { index, type ->
        val label = searchTypeLabels[type] ?: type
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("${index + 1}. $label", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            IconButton(onClick = { edit { it.copy(searchPriorityOrder = order.moved(index, -1)) } }, enabled = index > 0) {
                Icon(Icons.Default.KeyboardArrowUp, "上移$label")
            }
            IconButton(onClick = { edit { it.copy(searchPriorityOrder = order.moved(index, 1)) } }, enabled = index < order.lastIndex) {
                Icon(Icons.Default.KeyboardArrowDown, "下移$label")
            }
            Switch(
                checked = type !in config.searchBlockedTypes,
                onCheckedChange = { shown ->
                    edit {
                        it.copy(searchBlockedTypes = if (shown) it.searchBlockedTypes - type else (it.searchBlockedTypes + type).distinct())
                    }
                },
                modifier = Modifier.semantics { contentDescription = "搜索$label" },
            )
        }
    }
}

/** The list with the item at [index] swapped with its neighbour [delta] places away. */
private fun List<String>.moved(index: Int, delta: Int): List<String> =
    toMutableList().apply { add(index + delta, removeAt(index)) }
