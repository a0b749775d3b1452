/*
 * Runs the whole settings screen: it collects theme, asset, work and AI-settings flows, keeps
 * screen-local state, and hands all of it to SettingsScreenContent. Picker and launcher results go
 * through launchWith, which starts a coroutine in the composition scope. Each helper then reports
 * back through the shared status string shown under the title. The two delete confirmations are
 * driven by nullable state: a non-null value draws its dialog after the page content. Clearing
 * that value closes the dialog before the deletion coroutine starts.
 */
package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.AssetEntity
import com.brarinex.app.data.db.ThemeEntity
import com.brarinex.app.data.repository.AiSettings
import com.brarinex.app.data.repository.ImportMode
import com.brarinex.app.model.AssetType
import com.brarinex.app.subtitle.LocalAsrEngine
import com.brarinex.app.subtitle.WhisperEnvironment
import com.brarinex.app.ui.components.IconSlots
import com.brarinex.app.ui.components.rememberCropPicker
import com.brarinex.app.ui.components.rememberThemeEditor
import kotlinx.coroutines.launch

/**
 * Maps page keys to header titles. A key missing here shows the root title instead.
 */
private val SETTINGS_TITLES = mapOf(
    "appearance" to "外观与主题", "theme" to "主题", "colors" to "配色", "background" to "背景", "opacity" to "透明度",
    "font" to "字体", "icons" to "图标", "shelf" to "书架与列表", "player" to "播放器", "player_look" to "播放器外观",
    "subtitle" to "字幕", "slider" to "进度条", "player_icons" to "播放器图标", "player_bg" to "播放器背景（按文件夹）",
    "mini" to "迷你播放器", "playback" to "播放与歌词", "play_behavior" to "播放行为", "desktop_lyrics" to "桌面歌词 / 后台播放",
    "navbar" to "导航栏", "search" to "搜索", "ai" to "AI 字幕 / 翻译", "ai_recognition" to "字幕识别",
    "ai_translation" to "字幕翻译", "ai_models" to "本地模型", "cloud_web" to "网盘 WebDAV", "data" to "数据与备份",
)

/**
 * Settings: a stack of page keys (empty = the category list) drawn by SettingsScreenContent, with
 * the pickers, launchers and dialogs its pages use. Appearance edits go through the theme editor
 * and are saved to the current theme as they are made.
 */
@Composable
fun SettingsScreen(container: AppContainer) {
    // Everything below waits for the first applied theme. Until the flow emits a non-null value,
    // this function returns early and draws nothing.
    val applied = remember { container.themeRepository.observeAppliedTheme() }.collectAsState(null).value ?: return
    val editor = rememberThemeEditor(container, applied)
    // cfg comes from the editor, not from applied, so pages show edits as soon as editor.edit is
    // called.
    val cfg = editor.cfg
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Saved, so the open page outlives the shell rebuilding around it (nav placement) and a restart.
    val stack = rememberSaveable(saver = listSaver({ it.toList() }, { it.toMutableStateList() })) { mutableStateListOf<String>() }
    // A null top of stack means the category list is showing.
    val current = stack.lastOrNull()
    // Back is only intercepted while a page is open and pops one level; at the root it passes on
    // to other handlers.
    BackHandler(enabled = current != null) { stack.removeAt(stack.lastIndex) }

    // themes, works and ai are passed on as State objects, so only the code reading .value
    // recomposes when they change. assets is read here and so recomposes this screen.
    val themes = remember { container.themeRepository.observeThemes() }.collectAsState(emptyList())
    val assets = remember { container.themeRepository.observeAssets() }.collectAsState(emptyList()).value
    val works = remember { container.dramaRepository.observeWorks() }.collectAsState(emptyList())
    val ai = remember { container.aiSettingsRepository.settings }.collectAsState(AiSettings())
    // The environment report is recomputed only when the Whisper model path changes.
    val whisperReport = remember(ai.value.whisperModelPath) { WhisperEnvironment.report(context, ai.value.whisperModelPath) }

    // An empty string means no status line is shown.
    val status = remember { mutableStateOf("") }
    // A non-null theme or asset opens the matching confirmation dialog below.
    val deletingTheme = remember { mutableStateOf<ThemeEntity?>(null) }
    val deletingAsset = remember { mutableStateOf<AssetEntity?>(null) }
    val newThemeName = remember { mutableStateOf("") }
    // Icon editing starts on the first assignable slot.
    val selectedSlot = remember { mutableStateOf(IconSlots.assignable.keys.first()) }
    // While this is null, images from playerBgPicker are ignored.
    val selectedBackgroundWorkId = remember { mutableStateOf<Long?>(null) }
    // While this is null, files from extraLocalModelLauncher are ignored.
    val extraModelImportTarget = remember { mutableStateOf<LocalAsrEngine?>(null) }
    // There is one unchecked entry per export label; the backup page draws a checkbox row for each
    // key.
    val exportChecks = remember { mutableStateMapOf(*EXPORT_CHECK_LABELS.map { it to false }.toTypedArray()) }
    val importMode = remember { mutableStateOf(ImportMode.Merge) }
    val configuration = LocalConfiguration.current
    // This is the width-to-height ratio used for background crops, for example 411 / 891 ≈ 0.46.
    // coerceAtLeast(1) stops a zero height from dividing by zero.
    val screenAspect = configuration.screenWidthDp.toFloat() / configuration.screenHeightDp.coerceAtLeast(1)

    fun launchWith(uri: Uri?, block: suspend (Uri) -> Unit) {
        // A null URI, as when the picker is cancelled, does nothing. Work launched here runs in
        // the composition's scope and is cancelled when the screen leaves composition.
        if (uri != null) scope.launch { block(uri) }
    }
    val themeExportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        launchWith(uri) { exportTheme(container, it, status) }
    }
    val themeImportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        launchWith(uri) { importTheme(container, it, status) }
    }
    val bgPicker = rememberCropPicker { uri ->
        launchWith(uri) {
            // The asset is named after the URI's last path segment, or "background" if there is
            // none.
            val id = container.themeRepository.importAsset(AssetType.Background, it.lastPathSegment ?: "background", it)
            // The new image replaces the whole selection instead of being added to it.
            editor.edit { c -> c.copy(backgroundAssetIds = listOf(id)) }
            status.value = "已设置背景图"
        }
    }
    val iconPicker = rememberCropPicker { uri -> launchWith(uri) { importIconAsset(container, it, status) } }
    val playerBgPicker = rememberCropPicker { uri ->
        val workId = selectedBackgroundWorkId.value
        // The work id is read when the result arrives, so it belongs to whichever work is selected
        // at that moment.
        if (workId != null) launchWith(uri) { applyPlayerBackground(container, it, workId, status) }
    }
    val fontPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        launchWith(uri) { runCatching { importFontAsset(container, it, editor, status) }.onFailure { e -> status.value = "字体导入失败：${e.message}" } }
    }
    val voskModelLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        launchWith(uri) { importVoskModel(container, it, status) }
    }
    val whisperModelLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        launchWith(uri) { importWhisperModel(container, it, status) }
    }
    val extraLocalModelLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val engine = extraModelImportTarget.value
        // The engine is likewise read when the result arrives, and only then is the import
        // started.
        if (engine != null) launchWith(uri) { importExtraLocalModel(container, engine, it, status) }
    }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        launchWith(uri) {
            // The export includes only what the checked boxes select. Success or failure is
            // reported through status.
            runCatching { container.exportRepository.exportTo(it, exportChecks.toExportSelection()) }
                .onSuccess { status.value = "已导出数据包" }
                .onFailure { e -> status.value = "导出失败：${e.message}" }
        }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        launchWith(uri) { importBackupData(container, it, exportChecks, importMode, status) }
    }

    // Every page below reads the card opacity from this composition local, not from a parameter.
    CompositionLocalProvider(LocalSettingsCardOpacity provides cfg.settingsCardOpacity) {
        // The header, status line and page scroll together as one column.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The arrow pops the stack exactly as the back handler does.
                if (current != null) {
                    IconButton(onClick = { stack.removeAt(stack.lastIndex) }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                }
                // An unknown key falls through to the root title.
                Text(
                    current?.let { SETTINGS_TITLES[it] } ?: "设置",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
            if (status.value.isNotEmpty()) {
                Text(status.value, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            }
            Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Assets are split by comparing their type string with the enum name, and each
                // kind goes to its own page. The arguments are positional, so their order must
                // match the content class's constructor. The trailing () draws the selected page.
                SettingsScreenContent(
                    current, whisperReport, stack, cfg, themes, scope, container, deletingTheme, newThemeName,
                    themeExportLauncher, themeImportLauncher, status, editor, bgPicker, screenAspect,
                    assets.filter { it.type == AssetType.Background.name }, { deletingAsset.value = it }, fontPicker,
                    assets.filter { it.type == AssetType.Font.name }, iconPicker, assets.filter { it.type == AssetType.Icon.name },
                    selectedSlot, works, playerBgPicker, selectedBackgroundWorkId, ai, voskModelLauncher,
                    whisperModelLauncher, extraLocalModelLauncher, extraModelImportTarget, exportChecks, importMode,
                    exportLauncher, importLauncher,
                )()
            }
        }
    }

    // The dialog is dismissed before the coroutine starts, so deletion runs after it has closed.
    deletingTheme.value?.let { theme ->
        AlertDialog(
            onDismissRequest = { deletingTheme.value = null },
            title = { Text("删除主题") },
            text = { Text("确定删除主题「${theme.name}」吗？") },
            confirmButton = {
                TextButton(onClick = {
                    deletingTheme.value = null
                    scope.launch {
                        container.themeRepository.deleteTheme(theme.id)
                        // The status is set only after deleteTheme returns.
                        status.value = "已删除主题：${theme.name}"
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deletingTheme.value = null }) { Text("取消") } },
        )
    }
    // The dialog shows only the part of the name after the last slash.
    deletingAsset.value?.let { asset ->
        AlertDialog(
            onDismissRequest = { deletingAsset.value = null },
            title = { Text("删除图片") },
            text = { Text("确定删除「${asset.name.substringAfterLast('/')}」吗？") },
            confirmButton = {
                TextButton(onClick = {
                    deletingAsset.value = null
                    scope.launch {
                        container.themeRepository.deleteAsset(asset.id)
                        // This status is likewise set only after deleteAsset returns.
                        status.value = "已删除"
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deletingAsset.value = null }) { Text("取消") } },
        )
    }
}
