/*
 * Draws the shelf display controls for a theme config: view chips, a per-row count slider, title
 * and badge switches and a card opacity slider. Every control hands apply a function that copies
 * the config with one field changed, not a finished config, so the caller chooses which config the
 * change lands on; the panel holds no state and shows only what config holds.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.screens.ShelfView
import kotlin.math.roundToInt

/** 书架显示设置：视图、每行数量、标题与角标、卡片不透明度；每次改动交给 [apply]。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ShelfDisplayPanel(
    config: SerializableThemeConfig,
    apply: ((SerializableThemeConfig) -> SerializableThemeConfig) -> Unit,
) {
    SectionLabel("书架视图")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected when its storage value equals the stored view, so a stored value that
        // matches no entry leaves every chip unselected.
        ShelfView.entries.forEach { view ->
            FilterChip(
                selected = config.shelfView == view.storage,
                onClick = { apply { it.copy(shelfView = view.storage) } },
                label = { Text(view.label) },
            )
        }
    }
    SectionLabel("每行 ${config.shelfColumns} 个")
    // steps = 2 adds two stops inside 2..5, giving 2, 3, 4 and 5; roundToInt turns a slider value
    // such as 2.9999 into 3.
    Slider(
        value = config.shelfColumns.toFloat(),
        onValueChange = { v -> apply { it.copy(shelfColumns = v.roundToInt()) } },
        valueRange = 2f..5f,
        steps = 2,
    )
    SwitchRow("显示标题", config.shelfShowTitles) { on -> apply { it.copy(shelfShowTitles = on) } }
    SwitchRow("显示角标", config.shelfShowBadges) { on -> apply { it.copy(shelfShowBadges = on) } }
    SectionLabel("卡片不透明度 ${(config.shelfCardOpacity * 100).roundToInt()}%")
    // Uses the default 0..1 range, so 0.35 shows as 35% in the label above; apply runs on every
    // drag change.
    Slider(
        value = config.shelfCardOpacity,
        onValueChange = { v -> apply { it.copy(shelfCardOpacity = v) } },
    )
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(checked = checked, onCheckedChange = onChange)
        Text(label, modifier = Modifier.padding(start = 8.dp))
    }
}
