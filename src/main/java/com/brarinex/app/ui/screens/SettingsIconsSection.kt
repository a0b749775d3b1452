/*
 * Lets the user manage icon images: upload new ones, turn the random icon pool on or off, pick a
 * slot, and assign uploaded images to that slot. The caller owns the selected slot in
 * `selectedSlot`. The chips write to it, and the prompt, the assigned-id lookup and the reset
 * button all read it. `cfg` is only read here, and every change goes through `editor.edit` as a
 * copy of it.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brarinex.app.data.db.AssetEntity
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.components.CropImagePicker
import com.brarinex.app.ui.components.IconSlots
import com.brarinex.app.ui.components.ThemeEditor
import kotlin.random.Random

// region: 图标管理素材区
/**
 * 图标素材管理：上传图标、随机池开关、选择槽位并把已上传的图片指定给该槽位。
 */
@Composable
internal fun IconsSection(
    iconPicker: CropImagePicker,
    icons: List<AssetEntity>,
    cfg: SerializableThemeConfig,
    requestDeleteAsset: (AssetEntity) -> Unit,
    editor: ThemeEditor,
    selectedSlot: MutableState<String>,
) {
    // Opens the picker for several files at once, accepting image and video MIME types; the picked
    // files are not handled here.
    Button(
        onClick = {
            iconPicker.pickMultiple(
                1f,
                circle = false,
                "image/*", "video/*"
            )
        },
    ) { Text("上传图标图片", maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) }
    // 开关一行
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Toggling copies the config with only `randomizeIcons` changed, so all other theme
        // settings stay as they are.
        Switch(
            checked = cfg.randomizeIcons,
            onCheckedChange = { on -> editor.edit { it.copy(randomizeIcons = on) } }
        )
        Text(
            "随机池显示",
            modifier = Modifier.padding(start = 8.dp).weight(1f)
        )
        // The shuffle button shows only while randomizing is on. Each click stores a new random
        // `Int` seed, which may be negative.
        if (cfg.randomizeIcons) {
            OutlinedButton(
                onClick = {
                    editor.edit { it.copy(iconShuffleSeed = Random.nextInt()) }
                }
            ) { Text("打乱随机池", maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) }
        }
    }
    // ① 选中态槽位行
    Text("① 选择要换的图标位置：",
        style = MaterialTheme.typography.bodySmall)

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each entry splits into key and label. Only the chip whose key equals `selectedSlot` is
        // highlighted, and a click stores that key so the later prompt, list and reset follow it.
        IconSlots.assignable.forEach { (key, label) ->
            val isSelected = selectedSlot.value == key
            FilterChip(
                selected = isSelected,
                onClick = { selectedSlot.value = key },
                label = { Text(label, style = MaterialTheme.typography.labelSmall.copy(lineBreak = LineBreak.Simple)) }
            )
        }
    }

    // ② 图标图片 + 已指定标记（横向滚动）
    Text("② 点击下面的图片指定给「${IconSlots.assignable[selectedSlot.value]}」：",
        style = MaterialTheme.typography.bodySmall)
    // With no uploads, only this hint shows and the reset button is hidden as well.
    if (icons.isEmpty()) {
        Text("还没有上传图标图片", style = MaterialTheme.typography.bodySmall)
    } else {
        // 当前槽位已指定的素材 id 列表
        val assigned = cfg.iconAssetMap[selectedSlot.value] ?: emptyList()
        // Each item gets the full list plus its index, along with the selected slot's assigned
        // ids, which are empty when the slot has no entry.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(icons.size) { i ->
                IconAssetItem(icons, assigned, requestDeleteAsset, editor, selectedSlot, i)
            }
        }
        // Reset reads `selectedSlot` when clicked and clears only that slot.
        OutlinedButton(
            onClick = { clearSlot(editor, selectedSlot.value) }
        ) { Text("恢复默认") }
    }
}
// endregion
