/*
 * Holds the settings panels that edit a SerializableThemeConfig. Every control hands the Edit
 * callback a function that maps a config to a changed copy, instead of passing a finished config.
 * Colours stored as 0L or null count as unset: the panels show a fallback colour and offer a reset
 * that stores the unset value again. Image uploads go through the OpenDocument picker, are
 * imported as assets in a coroutine, and only then write the new asset id into the config.
 */
package com.brarinex.app.ui.components

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.data.repository.playerGlowColorOr
import com.brarinex.app.data.repository.sliderColorOr
import com.brarinex.app.data.repository.subtitleActiveColorOr
import com.brarinex.app.model.AssetType
import kotlinx.coroutines.launch

/**
 * An edit takes a transform, so each change is a copy() of whatever config the receiver applies it
 * to.
 */
private typealias Edit = ((SerializableThemeConfig) -> SerializableThemeConfig) -> Unit

/** A row of single-choice chips over (stored value, label) pairs. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChoiceChips(title: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // A stored value that matches no option leaves every chip unselected.
    SectionLabel(title)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            FilterChip(selected = selected == value, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}

@Composable
private fun LabeledSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    // A range ending at or below 1 is shown as a percentage, so 0.42 shows "42%". A larger range
    // shows the truncated number, so 24.7 shows "24".
    val shown = if (range.endInclusive <= 1f) "${(value * 100).toInt()}%" else value.toInt().toString()
    Text("$label：$shown", style = MaterialTheme.typography.bodyMedium)
    // The shown value is clamped so an out-of-range stored value cannot break the slider. onChange
    // gets the slider's own value.
    Slider(value = value.coerceIn(range), onValueChange = onChange, valueRange = range)
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** Subtitle style: display mode, translation, colours, background. */
@Composable
fun SubtitlePanel(cfg: SerializableThemeConfig, apply: Edit) {
    ChoiceChips("显示方式", listOf("CurrentLine" to "当前行", "FullText" to "全文"), cfg.subtitleDisplayMode) { m ->
        apply { it.copy(subtitleDisplayMode = m) }
    }
    SwitchRow("显示翻译", cfg.showTranslation) { on -> apply { it.copy(showTranslation = on) } }
    SwitchRow("显示假名注音", cfg.showFurigana) { on -> apply { it.copy(showFurigana = on) } }
    SwitchRow("显示罗马音", cfg.showRomaji) { on -> apply { it.copy(showRomaji = on) } }
    // subtitleActiveColorOr() supplies the colour shown while the stored value is 0L, which marks
    // it unset.
    ColorPickerButton("当前行颜色", cfg.subtitleActiveColorOr(), isUnset = cfg.subtitleActiveColor == 0L,
        onReset = { apply { it.copy(subtitleActiveColor = 0L) } }) { c -> apply { it.copy(subtitleActiveColor = c) } }
    // A fixed fallback is shown while the stored text colour is 0L.
    ColorPickerButton("字幕文字色", if (cfg.subtitleTextColor != 0L) cfg.subtitleTextColor else 0xFFFFFFFF,
        isUnset = cfg.subtitleTextColor == 0L,
        onReset = { apply { it.copy(subtitleTextColor = 0L) } }) { c -> apply { it.copy(subtitleTextColor = c) } }
    LabeledSlider("字幕底板透明度", cfg.subtitleBackgroundOpacity, 0f..1f) { v -> apply { it.copy(subtitleBackgroundOpacity = v) } }
}

/** Seek bar: colour and a thumb image (uploaded as a SliderThumb asset). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SliderBarPanel(container: AppContainer, cfg: SerializableThemeConfig, apply: Edit) {
    val scope = rememberCoroutineScope()
    // The asset flow is remembered once and filtered to slider-thumb assets by type name.
    val assets = remember { container.themeRepository.observeAssets() }.collectAsState(emptyList()).value
        .filter { it.type == AssetType.SliderThumb.name }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) scope.launch {
            // The file's last path segment becomes the asset name, or "thumb" if the uri has none.
            val id = container.themeRepository.importAsset(AssetType.SliderThumb, uri.lastPathSegment ?: "thumb", uri, "image/*")
            // The imported id is selected as soon as the import returns.
            apply { it.copy(sliderThumbAssetId = id) }
        }
    }
    ColorPickerButton("进度条颜色", cfg.sliderColorOr(), isUnset = cfg.sliderColor == 0L,
        onReset = { apply { it.copy(sliderColor = 0L) } }) { c -> apply { it.copy(sliderColor = c) } }
    SectionLabel("拖动图标")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null asset id means the default thumb, so the "默认" chip is selected.
        FilterChip(selected = cfg.sliderThumbAssetId == null, onClick = { apply { it.copy(sliderThumbAssetId = null) } }, label = { Text("默认") })
        assets.forEach { a ->
            FilterChip(selected = cfg.sliderThumbAssetId == a.id, onClick = { apply { it.copy(sliderThumbAssetId = a.id) } }, label = { Text(a.name.take(12)) })
        }
    }
    OutlinedButton(onClick = { picker.launch(arrayOf("image/*")) }) { Text("上传拖动图标") }
}

/** Player layout, glow colour and panel opacity. */
@Composable
fun PlayerLookPanel(cfg: SerializableThemeConfig, apply: Edit) {
    ChoiceChips(
        "播放器布局",
        listOf(
            "ClassicCd" to "经典唱片", "Background" to "背景图", "CdMachine" to "CD 机", "WaveAround" to "环绕波形",
            "WaveOnly" to "仅波形", "RecordCover" to "封面唱片", "CoverGradient" to "封面渐变", "OtomeGame" to "乙女游戏",
        ),
        cfg.playerLayoutMode,
    ) { m -> apply { it.copy(playerLayoutMode = m) } }
    ColorPickerButton("播放器背景 / 光晕色", cfg.playerGlowColorOr(), isUnset = cfg.playerGlowColor == 0L,
        onReset = { apply { it.copy(playerGlowColor = 0L) } }) { c -> apply { it.copy(playerGlowColor = c) } }
    LabeledSlider("播放器面板透明度", cfg.playerPanelOpacity, 0f..1f) { v -> apply { it.copy(playerPanelOpacity = v) } }
}

/**
 * Only the assignable slots whose keys start with "player." are listed here.
 */
private val PLAYER_ICON_SLOTS = IconSlots.assignable.filterKeys { it.startsWith("player.") }

/** Images for the player's control and toolbar icons: pick a slot, then an uploaded icon. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PlayerControlIconsPanel(container: AppContainer, config: SerializableThemeConfig, onApply: Edit) {
    val icons = remember { container.themeRepository.observeAssets() }.collectAsState(emptyList()).value
        .filter { it.type == AssetType.Icon.name }
    // The chosen slot is local UI state that starts at the play icon and is not saved in the
    // config.
    val slot = remember { androidx.compose.runtime.mutableStateOf(IconSlots.PLAYER_PLAY) }
    SectionLabel("图标位置")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PLAYER_ICON_SLOTS.forEach { (key, label) ->
            FilterChip(selected = slot.value == key, onClick = { slot.value = key }, label = { Text(label.substringAfter('·')) })
        }
    }
    // A slot with no entry gives an empty list, so no icon chip is selected.
    val assigned = config.iconAssetMap[slot.value].orEmpty()
    if (icons.isEmpty()) Text("还没有上传图标图片（在「外观 · 图标」上传）", style = MaterialTheme.typography.bodySmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        icons.forEach { a ->
            FilterChip(
                selected = a.id in assigned,
                onClick = { onApply { it.copy(iconAssetMap = it.iconAssetMap + (slot.value to listOf(a.id))) } },
                label = { Text(a.name.take(12)) },
            )
        }
    }
    // Removing the slot's key drops its custom image from the map.
    OutlinedButton(onClick = { onApply { it.copy(iconAssetMap = it.iconAssetMap - slot.value) } }) { Text("恢复默认") }
}

/** What happens when a track ends, and the repeat mode. */
@Composable
fun PlaybackBehaviorPanel(cfg: SerializableThemeConfig, edit: Edit) {
    ChoiceChips("播完动作", listOf("AutoNext" to "自动下一首", "Pause" to "播完暂停"), cfg.afterTrackAction) { a ->
        edit { it.copy(afterTrackAction = a) }
    }
    ChoiceChips("循环模式", listOf("None" to "不循环", "ListLoop" to "列表循环", "SingleLoop" to "单曲循环"), cfg.repeatMode) { m ->
        edit { it.copy(repeatMode = m) }
    }
}

/** The mini player's panel opacity (it shares the player panels' glass). */
@Composable
fun MiniPlayerPanel(cfg: SerializableThemeConfig, edit: Edit) {
    // This writes the same playerPanelOpacity field as the player panel's slider, so the two
    // always show the same value.
    LabeledSlider("迷你播放器 / 播放器面板透明度", cfg.playerPanelOpacity, 0f..1f) { v -> edit { it.copy(playerPanelOpacity = v) } }
}

/** The floating lyrics window: switches, size, text and background. */
@Composable
fun DesktopLyricsPanel(container: AppContainer, cfg: SerializableThemeConfig, edit: Edit) {
    val scope = rememberCoroutineScope()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) scope.launch {
            // The lyrics background is imported as a Background asset, named "lyrics_bg" when the
            // uri has no last segment.
            val id = container.themeRepository.importAsset(AssetType.Background, uri.lastPathSegment ?: "lyrics_bg", uri, "image/*")
            edit { it.copy(desktopLyricsBgImageAssetId = id) }
        }
    }
    SwitchRow("显示桌面歌词", cfg.desktopLyricsEnabled) { on -> edit { it.copy(desktopLyricsEnabled = on) } }
    SwitchRow("锁定位置（不响应触摸）", cfg.desktopLyricsLocked) { on -> edit { it.copy(desktopLyricsLocked = on) } }
    SwitchRow("文字阴影", cfg.desktopLyricsShadow) { on -> edit { it.copy(desktopLyricsShadow = on) } }
    SwitchRow("长句滚动", cfg.desktopLyricsScroll) { on -> edit { it.copy(desktopLyricsScroll = on) } }
    ChoiceChips("方向", listOf("Horizontal" to "横排", "Vertical" to "竖排"), cfg.desktopLyricsOrientation) { o ->
        edit { it.copy(desktopLyricsOrientation = o) }
    }
    LabeledSlider("字号", cfg.desktopLyricsFontSize, 10f..48f) { v -> edit { it.copy(desktopLyricsFontSize = v) } }
    LabeledSlider("宽度", cfg.desktopLyricsWidth, 160f..1080f) { v -> edit { it.copy(desktopLyricsWidth = v) } }
    // The label states that 0 means automatic height, and the slider starts at 0 for that.
    LabeledSlider("高度（0 = 自动）", cfg.desktopLyricsHeight, 0f..600f) { v -> edit { it.copy(desktopLyricsHeight = v) } }
    LabeledSlider("整体透明度", cfg.desktopLyricsOpacity, 0f..1f) { v -> edit { it.copy(desktopLyricsOpacity = v) } }
    LabeledSlider("背景透明度", cfg.desktopLyricsBgOpacity, 0f..1f) { v -> edit { it.copy(desktopLyricsBgOpacity = v) } }
    // No isUnset or reset is passed, so the text colour always holds a concrete value.
    ColorPickerButton("文字颜色", cfg.desktopLyricsTextColor) { c -> edit { it.copy(desktopLyricsTextColor = c) } }
    // A null background colour is unset. A fixed fallback is shown, and reset stores null again.
    ColorPickerButton("背景颜色", cfg.desktopLyricsBgColor ?: 0xFF000000, isUnset = cfg.desktopLyricsBgColor == null,
        onReset = { edit { it.copy(desktopLyricsBgColor = null) } }) { c -> edit { it.copy(desktopLyricsBgColor = c) } }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { picker.launch(arrayOf("image/*")) }) { Text("选择背景图") }
        // The clear button appears only while a background image is set.
        if (cfg.desktopLyricsBgImageAssetId != null) {
            OutlinedButton(onClick = { edit { it.copy(desktopLyricsBgImageAssetId = null) } }) { Text("清除背景图") }
        }
    }
}
