/*
 * Renders a settings menu that is chosen by string keys. A null key shows the top-level
 * categories. Any other key shows either a sub-menu of rows or a single panel inside a group card.
 * Each row only appends a key to stack, and the page drawn comes from the current value fixed at
 * construction. Most constructor fields go straight to whichever panel the key selects, so shared
 * state such as cfg with editor, status, scope and container reaches those panels unchanged. A key
 * with no matching branch in the when draws nothing.
 */
package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Translate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.AssetEntity
import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.data.db.ThemeEntity
import com.brarinex.app.data.repository.AiSettings
import com.brarinex.app.data.repository.ImportMode
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.subtitle.LocalAsrEngine
import com.brarinex.app.subtitle.WhisperEnvironment
import com.brarinex.app.ui.components.CropImagePicker
import com.brarinex.app.ui.components.ThemeEditor
import kotlinx.coroutines.CoroutineScope

/** The settings panel body: a categorized list plus one detail page. */
class SettingsScreenContent(
    private val current: String?,
    private val whisperReport: WhisperEnvironment.Report,
    private val stack: SnapshotStateList<String>,
    private val cfg: SerializableThemeConfig,
    private val themes: State<List<ThemeEntity>>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val deletingTheme: MutableState<ThemeEntity?>,
    private val newThemeName: MutableState<String>,
    private val themeExportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val themeImportLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val status: MutableState<String>,
    private val editor: ThemeEditor,
    private val bgPicker: CropImagePicker,
    private val screenAspect: Float,
    private val backgrounds: List<AssetEntity>,
    private val requestDeleteAsset: (AssetEntity) -> Unit,
    private val fontPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val fonts: List<AssetEntity>,
    private val iconPicker: CropImagePicker,
    private val icons: List<AssetEntity>,
    private val selectedSlot: MutableState<String>,
    private val works: State<List<DramaWorkEntity>>,
    private val playerBgPicker: CropImagePicker,
    private val selectedBackgroundWorkId: MutableState<Long?>,
    private val ai: State<AiSettings>,
    private val voskModelLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val whisperModelLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val extraLocalModelLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val extraModelImportTarget: MutableState<LocalAsrEngine?>,
    private val exportChecks: SnapshotStateMap<String, Boolean>,
    private val importMode: MutableState<ImportMode>,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {

@Composable
operator fun invoke() {
    // A null key is the root page, so all nine category rows are drawn. Each row pushes a key that
    // the when below resolves to either a sub-menu or a panel.
    if (current == null) {
        // Appending does not change what this instance shows, because current is a fixed val.
        // Another page appears only when an instance is built with the pushed key.
        NavRow("外观与主题", "主题、配色、背景、字体、图标、透明度", Icons.Default.Palette) { stack.add("appearance") }
        NavRow("书架与列表", "布局、分类展示、排序、行列数", Icons.Default.GridView) { stack.add("shelf") }
        NavRow("播放器", "外观、字幕、进度条、背景、迷你播放器", Icons.Default.PlayCircle) { stack.add("player") }
        NavRow("播放与歌词", "播放行为、桌面歌词 / 后台播放", Icons.Default.MusicNote) { stack.add("playback") }
        NavRow("导航栏", "全面屏、位置、显示的功能", Icons.Default.Menu) { stack.add("navbar") }
        NavRow("搜索", "调整作品、收藏、标签、感想、音轨、字幕的结果顺序", Icons.Default.Search) { stack.add("search") }
        NavRow("AI 字幕 / 翻译", "本地识别字幕、字幕翻译（API）", Icons.Default.Translate) { stack.add("ai") }
        NavRow("网盘 WebDAV", "同步/导入数据、主题、文件夹与音频", Icons.Default.Cloud) { stack.add("cloud_web") }
        // Each pushed key must match a when branch exactly. For example, "data" reaches the backup
        // panel with exportChecks, importMode and the two data file launchers.
        NavRow("数据与备份", "收藏 / 标签 / 感想 / 记录 导入导出", Icons.Default.Backup) { stack.add("data") }
    } else when (current) {
        "appearance" -> {
            // The appearance sub-menu only pushes keys. Each key has its own branch that wraps one
            // section in SettingsGroupCard, and most of those sections share cfg and editor.
            NavRow("主题", "切换 / 另存 / 导入导出主题") { stack.add("theme") }
            NavRow("配色", "主色、文字、卡片、导航等颜色") { stack.add("colors") }
            NavRow("背景", "背景图、透明度、模糊、缩放") { stack.add("background") }
            NavRow("透明度", "导航 / 卡片 / 列表等透明度") { stack.add("opacity") }
            NavRow("字体", "导入并应用自定义字体") { stack.add("font") }
            // The icon and background pages both receive requestDeleteAsset, so asset deletion
            // from either page goes through the one callback supplied by the caller. The icon page
            // also receives selectedSlot from outside.
            NavRow("图标", "替换各处图标（图片 / GIF / 视频）") { stack.add("icons") }
        }
        "theme" -> SettingsGroupCard { ThemeSettingsContent(cfg, themes, scope, container, deletingTheme, newThemeName, themeExportLauncher, themeImportLauncher, status) }
        "colors" -> SettingsGroupCard { (SettingsColorsContent(cfg, editor) as @Composable () -> Unit)() }
        "background" -> SettingsGroupCard { BackgroundSection(bgPicker, screenAspect, cfg, editor, backgrounds, requestDeleteAsset) }
        "opacity" -> SettingsGroupCard { OpacitySection(cfg, editor) }
        "font" -> SettingsGroupCard { FontSection(fontPicker, cfg, editor, fonts) }
        "icons" -> SettingsGroupCard { IconsSection(iconPicker, icons, cfg, requestDeleteAsset, editor, selectedSlot) }
        "player" -> {
            // None of the player sub-menu keys opens another sub-menu. Each one maps directly to a
            // single panel branch below.
            NavRow("播放器外观", "布局、播放器背景色") { stack.add("player_look") }
            NavRow("字幕", "显示方式、颜色、字号、位置、阴影描边") { stack.add("subtitle") }
            NavRow("进度条", "颜色、拖动图标、粗细") { stack.add("slider") }
            NavRow("播放器图标", "播放控制与底部工具栏图标") { stack.add("player_icons") }
            // The "player_bg" key leads to the per-work background panel. That panel is given
            // works, playerBgPicker and selectedBackgroundWorkId, all of which the caller holds.
            NavRow("播放器背景（按文件夹）", "为每部作品设置播放背景") { stack.add("player_bg") }
            NavRow("迷你播放器", "样式与透明度") { stack.add("mini") }
        }
        "player_look" -> SettingsGroupCard { PlayerLookPanelContent(cfg, editor) }
        "shelf" -> SettingsGroupCard { ShelfDisplayPanelContent(cfg, editor) }
        "playback" -> {
            // Both playback pages are panels that are built first and then invoked with a trailing
            // call, as are the "mini" panel and the colors panel.
            NavRow("播放行为", "播完动作、循环模式") { stack.add("play_behavior") }
            NavRow("桌面歌词 / 后台播放", "悬浮歌词与样式") { stack.add("desktop_lyrics") }
        }
        "navbar" -> SettingsGroupCard { NavBarSection(cfg, editor) }
        "search" -> SettingsGroupCard { SearchPriorityPanelContent(cfg, editor) { e, f -> e.edit(f) } }
        "ai" -> {
            // The subtitle text of each AI row is computed from ai.value and, for recognition and
            // local models, from whisperReport. Each row therefore shows its current status before
            // the page is opened.
            NavRow("字幕识别", recognitionStatus(ai.value, whisperReport), Icons.Default.MusicNote) { stack.add("ai_recognition") }
            NavRow("字幕翻译", translationStatus(ai.value), Icons.Default.Translate) { stack.add("ai_translation") }
            // The local models page receives three separate import launchers plus
            // extraModelImportTarget.
            NavRow("本地模型", localModelStatus(ai.value, whisperReport), Icons.Default.Backup) { stack.add("ai_models") }
        }
        "ai_recognition" -> SettingsGroupCard { AiRecognitionSection(scope, container, whisperReport, ai, status) { stack.add(it) } }
        "ai_translation" -> SettingsGroupCard { AiTranslationSection(scope, container, ai, status) }
        "ai_models" -> SettingsGroupCard { LocalModelsSection(whisperReport, ai, voskModelLauncher, scope, container, status, whisperModelLauncher, extraLocalModelLauncher, extraModelImportTarget) }
        "cloud_web" -> SettingsGroupCard { CloudWebSection(container) }
        "play_behavior" -> SettingsGroupCard { PlaybackBehaviorContent(cfg, editor)() }
        "desktop_lyrics" -> SettingsGroupCard { DesktopLyricsContent(container, cfg, editor)() }
        "subtitle" -> SettingsGroupCard { SubtitlePanelContent(scope, container, cfg, editor) }
        "player_icons" -> SettingsGroupCard { PlayerControlIconsSection(container, cfg, editor) }
        "mini" -> SettingsGroupCard { MiniPlayerContent(cfg, editor)() }
        "slider" -> SettingsGroupCard { SliderBarPanelContent(container, cfg, editor) }
        "player_bg" -> SettingsGroupCard {
            // A SettingsWorksContent is created when this card's content runs and is drawn through
            // its Content method. It gets playerBgPicker, not bgPicker, so player backgrounds are
            // picked through a different picker from the app background.
            SettingsWorksContent(works, playerBgPicker, screenAspect, scope, container, status, selectedBackgroundWorkId).Content()
        }
        "data" -> SettingsGroupCard {
            // Built with named arguments and invoked immediately. It receives only the export
            // choices, the import mode and the two data file launchers, not cfg or container.
            SettingsBackupContent(
                exportChecks = exportChecks,
                importModeState = importMode,
                exportLauncher = exportLauncher,
                importLauncher = importLauncher
            )()
        }
    }
}
}
