/*
 * Builds parts of the settings pages in Compose: menu rows, the glass group card, and sections for
 * opacities, fonts, the navigation bar, saved themes, icon slots, export choices and WebDAV sync.
 * None of the theme sections writes state itself. Each change goes through editor.edit as a copy
 * of the config, so the caller's ThemeEditor owns the edited theme and the sections only redraw
 * from the cfg they are handed. Theme switching and saving run on a CoroutineScope the caller
 * passes in. CloudWebSection keeps its own form state and scope, and saves the WebDAV settings
 * before every network action.
 */
package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.AssetEntity
import com.brarinex.app.data.db.ThemeEntity
import com.brarinex.app.data.repository.ExportSelection
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.data.repository.WebDavSettings
import com.brarinex.app.ui.components.GlassCard
import com.brarinex.app.ui.components.SectionLabel
import com.brarinex.app.ui.components.ThemeEditor
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The settings cards' opacity, provided by SettingsScreen from the edited theme. */
internal val LocalSettingsCardOpacity = compositionLocalOf { 0.86f }

/** A row of a settings menu: title, summary, optional icon and a chevron. */
@Composable
fun NavRow(title: String, subtitle: String, icon: ImageVector? = null, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon, nothing takes its place, so the text starts at the row's left padding.
        if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.padding(end = 14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            // A blank subtitle adds no second line, so the row shrinks to the title's height.
            if (subtitle.isNotBlank()) Text(subtitle, style = MaterialTheme.typography.bodySmall, maxLines = 2)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }
}

/** The glass card a settings page draws its section in. */
@Composable
fun SettingsGroupCard(content: @Composable ColumnScope.() -> Unit) {
    // The opacity comes from the nearest LocalSettingsCardOpacity provider; without one, every
    // card uses the 0.86 default.
    GlassCard(LocalSettingsCardOpacity.current, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
private fun OpacitySlider(label: String, value: Float, onChange: (Float) -> Unit) {
    // The label uses the raw value and truncates it, so 0.867 reads as 86%. Only the slider
    // position is clamped to 0..1.
    Text("$label：${(value * 100).toInt()}%", style = MaterialTheme.typography.bodyMedium)
    Slider(value = value.coerceIn(0f, 1f), onValueChange = onChange)
}

/** The theme's opacities. */
@Composable
fun OpacitySection(cfg: SerializableThemeConfig, editor: ThemeEditor) {
    // Each slider replaces one field through editor.edit and leaves the rest of the config as it
    // was.
    OpacitySlider("背景图", cfg.backgroundOpacity) { v -> editor.edit { it.copy(backgroundOpacity = v) } }
    OpacitySlider("导航栏", cfg.navBarOpacity) { v -> editor.edit { it.copy(navBarOpacity = v) } }
    OpacitySlider("书架卡片", cfg.shelfCardOpacity) { v -> editor.edit { it.copy(shelfCardOpacity = v) } }
    OpacitySlider("设置卡片", cfg.settingsCardOpacity) { v -> editor.edit { it.copy(settingsCardOpacity = v) } }
    OpacitySlider("播放器面板", cfg.playerPanelOpacity) { v -> editor.edit { it.copy(playerPanelOpacity = v) } }
    OpacitySlider("字幕底板", cfg.subtitleBackgroundOpacity) { v -> editor.edit { it.copy(subtitleBackgroundOpacity = v) } }
}

/** Import a font file (applied at once by importFontAsset), or choose an imported one. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FontSection(
    fontPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    cfg: SerializableThemeConfig,
    editor: ThemeEditor,
    fonts: List<AssetEntity>,
) {
    // Font types are often reported as generic binary, so the picker also accepts the octet-stream
    // MIME type.
    Button(onClick = { fontPicker.launch(arrayOf("font/*", "application/x-font-ttf", "application/octet-stream")) }) { Text("导入字体文件") }
    SectionLabel("已导入的字体")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null fontAssetId means the system font, so this chip is selected exactly when no
        // imported font is chosen.
        FilterChip(selected = cfg.fontAssetId == null, onClick = { editor.edit { it.copy(fontAssetId = null) } }, label = { Text("系统默认") })
        fonts.forEach { f ->
            FilterChip(
                selected = cfg.fontAssetId == f.id,
                onClick = { editor.edit { it.copy(fontAssetId = f.id) } },
                label = { Text(File(f.name).name) },
            )
        }
    }
}

/** Where the navigation sits, and full screen. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NavBarSection(cfg: SerializableThemeConfig, editor: ThemeEditor) {
    SectionLabel("导航栏位置")
    // The placement chips come from NavPlacementChips(cfg, editor), and the result is called with
    // this FlowRow's scope.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { NavPlacementChips(cfg, editor)(this) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("全面屏（隐藏系统状态栏与导航栏）", modifier = Modifier.weight(1f))
        Switch(checked = cfg.globalFullscreen, onCheckedChange = { on -> editor.edit { it.copy(globalFullscreen = on) } })
    }
}

/** One chip per saved theme: a tap makes it current; the ✕ after it asks to delete it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.ThemeChips(
    themes: State<List<ThemeEntity>>,
    cfg: SerializableThemeConfig,
    scope: CoroutineScope,
    container: AppContainer,
    deletingTheme: MutableState<ThemeEntity?>,
) {
    // The theme list is read from the State inside composition, so adding or deleting a theme
    // redraws the chips.
    themes.value.forEach { theme ->
        FilterChip(
            selected = theme.id == cfg.id,
            onClick = { scope.launch { container.themeRepository.setCurrentTheme(theme.id) } },
            label = { Text(theme.name) },
        )
        // A tap only stores the theme in deletingTheme; nothing is deleted here.
        IconButton(onClick = { deletingTheme.value = theme }, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.Close, contentDescription = "删除主题 ${theme.name}", modifier = Modifier.size(16.dp))
        }
    }
}

/** Saves the edited theme under a new name as a new row, which becomes current. */
suspend fun saveAsNewTheme(
    container: AppContainer,
    cfg: SerializableThemeConfig,
    newThemeName: MutableState<String>,
    status: MutableState<String>,
) {
    // The name is trimmed, and a blank entry falls back to the current theme's name plus " 副本".
    // For example, "  " on a theme named Night gives "Night 副本".
    val name = newThemeName.value.trim().ifBlank { "${cfg.name} 副本" }
    // The copy carries id 0 and the new name, so it does not reuse the edited theme's id. cfg
    // itself is left unchanged.
    container.themeRepository.saveTheme(cfg.copy(id = 0, name = name))
    // The field is cleared and the status set only after saveTheme returns. If it throws, the
    // typed name stays.
    newThemeName.value = ""
    status.value = "已保存为新主题：$name"
}

@Composable
fun RowScope.ReannotateButtonLabel() {
    Text("为全部日文字幕重新生成注音")
}

/**
 * One uploaded icon in the icons page: a tap adds it to the selected slot's images (its random
 * pool) or takes it out again; ✕ asks to delete the image.
 */
@Composable
fun IconAssetItem(
    icons: List<AssetEntity>,
    assigned: List<Long>,
    requestDeleteAsset: (AssetEntity) -> Unit,
    editor: ThemeEditor,
    selectedSlot: MutableState<String>,
    index: Int,
) {
    // index must be a valid position in icons; the caller's item count decides that.
    val asset = icons[index]
    // The highlight comes from the assigned list passed in, not from the editor's current map.
    val on = asset.id in assigned
    Box(Modifier.size(64.dp)) {
        AsyncImage(
            model = File(asset.uri),
            contentDescription = "图标 ${File(asset.name).name}",
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(60.dp).clip(RoundedCornerShape(10.dp))
                .border(if (on) BorderStroke(3.dp, MaterialTheme.colorScheme.primary) else BorderStroke(1.dp, Color(0x33000000)), RoundedCornerShape(10.dp))
                .clickable {
                    // The slot is read at tap time, so switching slots before a tap changes which
                    // pool the image joins.
                    val slot = selectedSlot.value
                    editor.edit { c ->
                        val ids = c.iconAssetMap[slot].orEmpty()
                        // This toggles the image in the slot's pool. With slot pool [3, 7],
                        // tapping 7 gives [3], and tapping 9 gives [3, 7, 9].
                        val next = if (asset.id in ids) ids - asset.id else ids + asset.id
                        // An emptied pool removes the slot's key entirely rather than leaving an
                        // empty list, which matches what clearSlot does.
                        c.copy(iconAssetMap = if (next.isEmpty()) c.iconAssetMap - slot else c.iconAssetMap + (slot to next))
                    }
                },
        )
        if (on) Text("✓", color = MaterialTheme.colorScheme.primary, modifier = Modifier.align(Alignment.BottomStart).padding(4.dp))
        // The delete badge only reports the asset through requestDeleteAsset; removal and any
        // confirmation happen in the caller.
        Box(
            Modifier.align(Alignment.TopEnd).size(20.dp).clip(CircleShape).background(Color(0xCC000000))
                .clickable { requestDeleteAsset(asset) },
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Default.Close, contentDescription = "删除图片 ${File(asset.name).name}", tint = Color.White, modifier = Modifier.size(14.dp)) }
    }
}

/** The slot goes back to its built-in icon. */
fun clearSlot(editor: ThemeEditor, slot: String) {
    // Removing the key drops the slot's whole image pool in one edit.
    editor.edit { it.copy(iconAssetMap = it.iconAssetMap - slot) }
}

/** The export checkboxes' labels, one per ExportSelection flag, in its order. */
internal val EXPORT_CHECK_LABELS = listOf("主题", "图标包", "导航图标", "背景图", "字体", "收藏", "标签", "感想", "播放记录", "播放进度", "全部数据")

/**
 * The result is positional: each label's checkbox state goes to the ExportSelection argument at
 * the same index. Reordering EXPORT_CHECK_LABELS without matching the constructor would move flags
 * between fields.
 */
fun SnapshotStateMap<String, Boolean>.toExportSelection(): ExportSelection {
    // A label missing from the map, or set to false, counts as unchecked.
    val on = EXPORT_CHECK_LABELS.map { this[it] == true }
    return ExportSelection(on[0], on[1], on[2], on[3], on[4], on[5], on[6], on[7], on[8], on[9], on[10])
}

@OptIn(ExperimentalLayoutApi::class)
/** WebDAV address and login, and the test, upload and download actions with their status. */
@Composable
fun CloudWebSection(container: AppContainer) {
    // Launches started by this scope belong to this section's composition.
    val scope = rememberCoroutineScope()
    // The fields start from the saved settings, so they show once those are read.
    val saved = remember { container.webDavRepository.settings }.collectAsState(null).value ?: return
    val url = remember { mutableStateOf(saved.url) }
    val username = remember { mutableStateOf(saved.username) }
    val password = remember { mutableStateOf(saved.password) }
    val fileName = remember { mutableStateOf(saved.fileName) }
    val message = remember { mutableStateOf("") }
    // Every button builds the settings from the current field values. All fields are trimmed
    // except the password, which is kept as typed.
    fun run(failure: String, action: suspend (WebDavSettings) -> Unit) {
        val settings = WebDavSettings(url.value.trim(), username.value.trim(), password.value, fileName.value.trim())
        // When settings.ready is false, nothing is saved or launched; only the hint is shown.
        if (!settings.ready) { message.value = "请先填写 WebDAV 地址和文件名"; return }
        // The settings are saved before the action runs, so a failing test or transfer still keeps
        // the entered values. An exception from either step ends in the message, prefixed by the
        // button's failure text and falling back to the exception's class name.
        scope.launch {
            runCatching {
                container.webDavRepository.save(settings)
                action(settings)
            }.onFailure { message.value = "$failure：${it.message ?: it.javaClass.simpleName}" }
        }
    }
    OutlinedTextField(url.value, { url.value = it }, Modifier.fillMaxWidth(), label = { Text("WebDAV 地址") }, singleLine = true)
    OutlinedTextField(username.value, { username.value = it }, Modifier.fillMaxWidth(), label = { Text("用户名") }, singleLine = true)
    OutlinedTextField(
        password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
    )
    OutlinedTextField(fileName.value, { fileName.value = it }, Modifier.fillMaxWidth(), label = { Text("文件名") }, singleLine = true)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each click builds a new action object with this section's message state, so the action
        // can report its own result.
        OutlinedButton(onClick = { run("WebDAV 连接失败", WebDavTestAction(container, message)) }) { Text("测试连接") }
        Button(onClick = { run("上传失败", WebDavUploadAction(container, message)) }) { Text("上传到网盘") }
        OutlinedButton(onClick = { run("从网盘导入失败", WebDavDownloadAction(container, message)) }) { Text("从网盘导入") }
    }
    // The status line takes space only when some step has set a message.
    if (message.value.isNotEmpty()) Text(message.value, style = MaterialTheme.typography.bodySmall)
}
