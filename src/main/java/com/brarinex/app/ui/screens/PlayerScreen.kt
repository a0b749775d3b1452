/*
 * Drives the full-screen player for one work: it binds a possibly-null media3 controller to
 * Compose state, draws the layout the theme asks for, and routes every edit back to the
 * controller, the repositories or the theme editor. PlayerScreen seeds its playback state from the
 * controller and hands it to a listener. A coroutine polls the position every 200 ms, and that
 * position picks the active subtitle line, which the subtitle area, the otome dialog box and the
 * seek bar all read. Dialogs and sheets each open from a local flag and call suspend helpers in
 * the screen's coroutine scope. The compose* functions at the end take the values captured by the
 * Player*Lambda classes and run the matching composable on the composer they are given.
 */
package com.brarinex.app.ui.screens

import android.content.res.Configuration
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import coil.compose.AsyncImage
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.AssetEntity
import com.brarinex.app.data.db.FavoriteEntity
import com.brarinex.app.data.db.FavoriteFolderEntity
import com.brarinex.app.data.db.SubtitleLineEntity
import com.brarinex.app.data.db.TrackEntity
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.data.repository.playerGlowColorOr
import com.brarinex.app.data.repository.sliderColorOr
import com.brarinex.app.data.repository.subtitleActiveColorOr
import com.brarinex.app.data.repository.subtitleTextAuto
import com.brarinex.app.model.PlayerLayoutMode
import com.brarinex.app.model.SubtitleDisplayMode
import com.brarinex.app.model.TargetType
import com.brarinex.app.playback.rememberMediaController
import com.brarinex.app.playback.toMediaItem
import com.brarinex.app.subtitle.ExportContent
import com.brarinex.app.subtitle.ExportFormat
import com.brarinex.app.subtitle.RubyWord
import com.brarinex.app.subtitle.SubtitleExporter
import com.brarinex.app.subtitle.activeLineAt
import com.brarinex.app.ui.components.DesktopLyricsPanel
import com.brarinex.app.ui.components.FuriganaText
import com.brarinex.app.ui.components.IconSlots
import com.brarinex.app.ui.components.MenuEntry
import com.brarinex.app.ui.components.MiniPlayerPanel
import com.brarinex.app.ui.components.OverflowMenu
import com.brarinex.app.ui.components.PlaybackBehaviorPanel
import com.brarinex.app.ui.components.PlayerControlIconsPanel
import com.brarinex.app.ui.components.PlayerLookPanel
import com.brarinex.app.ui.components.SectionLabel
import com.brarinex.app.ui.components.SettingsSheet
import com.brarinex.app.ui.components.SliderBarPanel
import com.brarinex.app.ui.components.SubtitlePanel
import com.brarinex.app.ui.components.TagPillView
import com.brarinex.app.ui.components.ThemedIcon
import com.brarinex.app.ui.components.glassContainerColor
import com.brarinex.app.ui.components.rememberThemeEditor
import com.brarinex.app.ui.theme.fontFamilyFromPath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlin.math.roundToInt

/**
 * A settings panel's apply takes a transform from the current config to a new one, so callers
 * write apply { it.copy(field = value) }; PlayerScreen passes editor.edit here.
 */
private typealias ThemeApply = ((SerializableThemeConfig) -> SerializableThemeConfig) -> Unit

/** Speeds the speed dialog offers. */
private val SpeedChoices = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f)

/** Clamps a player speed to 0.25..3 and rounds it to 0.05 steps, so 1.2500001 reads as 1.25. */
fun normalizePlaybackSpeed(speed: Float): Float {
    // NaN would pass through coerceIn unchanged and round to 0, so it is mapped to normal speed
    // first.
    if (speed.isNaN()) return 1f
    // Scaling by 20 turns 0.05 steps into whole numbers: 1.33 clamps to 1.33, becomes 26.6, rounds
    // to 27 and comes back as 1.35; 0.1 clamps up to 0.25 and stays there.
    return (speed.coerceIn(0.25f, 3f) * 20f).roundToInt() / 20f
}

/** A favorite of one subtitle line; a null track leaves the title as the line itself. */
internal fun favoriteEntity(
    workId: Long,
    trackId: Long,
    currentTrack: TrackEntity?,
    line: SubtitleLineEntity,
    folderId: Long?,
): FavoriteEntity = FavoriteEntity(
    type = TargetType.Subtitle.name,
    workId = workId,
    trackId = trackId,
    subtitleLineId = line.id,
    title = currentTrack?.title ?: line.text,
    content = line.text,
    startMillis = line.startMillis,
    endMillis = line.endMillis,
    folderId = folderId,
)

/** A colour as the theme stores it, 0xAARRGGBB. */
private fun Color.argb(): Long = toArgb().toLong() and 0xFFFFFFFFL

/**
 * Renders minutes and seconds only, with no hours field; for example 3,725,000 ms is 3725 s and
 * prints as "62:05".
 */
private fun formatMillis(ms: Long): String {
    // A negative position, such as one read before the player is ready, is treated as zero instead
    // of printing a minus sign.
    val s = (ms.coerceAtLeast(0) / 1000)
    // %02d pads to at least two digits and does not cap the value, so minutes past 99 print with
    // three digits.
    return "%02d:%02d".format(s / 60, s % 60)
}

/**
 * Returns null when the line has no ruby JSON or when decoding throws, and RubyLineText then falls
 * back to the plain text of the line.
 */
private fun rubyWords(line: SubtitleLineEntity): List<RubyWord>? =
    line.rubyJson?.let { raw -> runCatching { Json.decodeFromString<List<RubyWord>>(raw) }.getOrNull() }

/**
 * Maps the repeat constant to its button label; any value other than ONE or ALL, REPEAT_MODE_OFF
 * included, gets the third label.
 */
private fun repeatLabel(mode: Int): String = when (mode) {
    Player.REPEAT_MODE_ONE -> "单曲循环"
    Player.REPEAT_MODE_ALL -> "列表循环"
    else -> "不循环"
}

/**
 * The whole player for one work and one starting track. startMs is the position the route asks for
 * and is applied once per visit. onBack is called from the back arrow in the top bar. The screen
 * holds the selection, the dialog flags and the otome picker state itself, and it reads the
 * appearance from appliedTheme.config.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(
    workId: Long,
    trackId: Long,
    startMs: Long,
    container: AppContainer,
    appliedTheme: AppliedTheme,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Every repository write, import, export and sleep timer below is launched in this scope, so
    // that work belongs to this composition.
    val scope = rememberCoroutineScope()
    // The editor is the route for theme changes from this screen: the repeat toggle, the desktop
    // lyrics toggle and the settings sheet all call editor.edit.
    val editor = rememberThemeEditor(container, appliedTheme)
    // The screen follows the stored theme (edited here, in settings or by the overlay); the sheet edits the editor's copy.
    val cfg = appliedTheme.config
    // This can be null, and the code below reaches the controller through ?. or an early return,
    // so the screen renders before a controller exists.
    val controller = rememberMediaController()

    // This state holds the playing item's id, parsed as a Long. It is null until the controller
    // reports an item, and it stays null if the id is not numeric.
    val currentMediaId = remember { mutableStateOf<Long?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    // The speed is stored normalized so that its "1.25x" form can match one of the speed chip
    // labels.
    val playbackSpeed = remember { mutableStateOf(1f) }
    val repeatMode = remember { mutableStateOf(Player.REPEAT_MODE_OFF) }
    // Keyed on the controller, so the effect runs again when a controller appears or is replaced.
    // The four states are filled from the controller before the listener is added, so the UI shows
    // real values without waiting for a callback.
    DisposableEffect(controller) {
        if (controller == null) {
            // A null controller gets a disposable that is handed nothing, so this branch adds no
            // listener.
            PlayerScreenEmptyDisposable()
        } else {
            // An id that does not parse leaves currentMediaId null, and shownTrackId then falls
            // back to the route's trackId.
            currentMediaId.value = controller.currentMediaItem?.mediaId?.toLongOrNull()
            isPlaying.value = controller.isPlaying
            playbackSpeed.value = normalizePlaybackSpeed(controller.playbackParameters.speed)
            repeatMode.value = controller.repeatMode
            // The listener is given the same four state holders that were just seeded.
            val listener = PlayerScreenListener(currentMediaId, isPlaying, playbackSpeed, repeatMode)
            controller.addListener(listener)
            // The controller and the listener are returned together as the effect's disposable.
            PlayerScreenListenerDisposable(controller, listener)
        }
    }

    // remember(workId) keeps the same flow across recompositions and builds a new one only when
    // the work changes. collectAsState(null) means work is null until the first emission.
    val work by remember(workId) { container.dramaRepository.observeWork(workId) }.collectAsState(null)
    val tracks by remember(workId) { container.dramaRepository.observeTracksForWork(workId) }.collectAsState(emptyList())
    // The playing item wins over the route's track, so the title and the subtitles follow skips
    // and queue picks.
    val shownTrackId = currentMediaId.value ?: trackId
    // This is null while tracks is still empty, and also when the playing item belongs to another
    // work, for example after a queue entry from a different work is played.
    val currentTrack = tracks.find { it.id == shownTrackId }
    // Filtered by track, so the last track's lines never show while the new track's load.
    val trackLines by remember(shownTrackId) { container.dramaRepository.observeSubtitles(shownTrackId) }.collectAsState(emptyList())
    val lines = trackLines.filter { it.trackId == shownTrackId }
    // The queue, the assets and the tags do not depend on the work, so each flow is remembered
    // once for the life of the screen.
    val queue by remember { container.dramaRepository.observeQueue() }.collectAsState(emptyList())
    val assets by remember { container.themeRepository.observeAssets() }.collectAsState(emptyList())
    // This is kept as a State instead of being read with by, because FavoriteLinesDialog takes the
    // State itself.
    val folders = remember { container.libraryRepository.observeFavoriteFolders() }.collectAsState(emptyList())
    val tags by remember { container.libraryRepository.observeTags() }.collectAsState(emptyList())

    // Plays the route's track from startMs once per visit (kept across activity recreation), unless it is already the one playing.
    var started by rememberSaveable { mutableStateOf(false) }
    // Keyed on tracks as well, so the effect runs again when the track list arrives; the started
    // guard makes sure only the first run that has both a controller and tracks does anything.
    LaunchedEffect(controller, tracks) {
        val c = controller ?: return@LaunchedEffect
        // tracks starts as an empty list, so the first run waits here instead of loading an empty
        // playlist.
        if (started || tracks.isEmpty()) return@LaunchedEffect
        // started is set before any controller call. It is saved across recreation, so coming back
        // from a configuration change does not restart playback from startMs.
        started = true
        // When the route's track is already playing, the playlist is left as it is and only a
        // positive startMs moves the position.
        if (c.currentMediaItem?.mediaId?.toLongOrNull() == trackId) {
            if (startMs > 0) c.seekTo(startMs)
        } else {
            // If trackId is not in the list, indexOfFirst gives -1 and playback starts at the
            // first track instead.
            val index = tracks.indexOfFirst { it.id == trackId }.coerceAtLeast(0)
            // The whole work becomes the playlist, and each item carries the work id and cover. A
            // negative startMs is raised to 0.
            c.setMediaItems(tracks.map { it.toMediaItem(workId, work?.coverUri) }, index, startMs.coerceAtLeast(0))
            c.prepare()
        }
        // Both branches end in play(), so opening the screen on a paused track resumes it.
        c.play()
    }

    // position and duration are refreshed only by the loop below, so every reader sees values that
    // are up to 200 ms old.
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    // Keyed on the controller only; the loop is cancelled when the controller changes or the
    // screen leaves composition, and delay is the point where that cancellation takes effect.
    LaunchedEffect(controller) {
        val c = controller ?: return@LaunchedEffect
        while (true) {
            // A negative position is read as 0, which keeps the slider and the formatted times at
            // or above zero.
            position = c.currentPosition.coerceAtLeast(0)
            // A non-positive duration (media3 reports an unset duration as a negative constant)
            // falls back to the track's stored length, and to 0 if that is missing too.
            duration = c.duration.takeIf { it > 0 } ?: (currentTrack?.durationMillis ?: 0L)
            // At 200 ms per tick, the active subtitle line switches within about a fifth of a
            // second of its start time.
            delay(200)
        }
    }

    val activeLine = lines.activeLineAt(position)
    // This is -1 when no line is active. The list view and the otome box compare it with row
    // indexes, so -1 highlights nothing.
    val activeIndex = activeLine?.let { lines.indexOf(it) } ?: -1
    // Enum valueOf throws on a stored name that matches no entry, and runCatching turns that into
    // the ClassicCd layout.
    val layoutMode = runCatching { PlayerLayoutMode.valueOf(cfg.playerLayoutMode) }.getOrDefault(PlayerLayoutMode.ClassicCd)
    // An unknown stored display mode falls back to CurrentLine in the same way.
    val displayMode = runCatching { SubtitleDisplayMode.valueOf(cfg.subtitleDisplayMode) }.getOrDefault(SubtitleDisplayMode.CurrentLine)
    // Keyed on the font uri, so the font family is rebuilt only when the theme's font file
    // changes. No uri means the default family.
    val fontFamily = remember(appliedTheme.fontUri) { appliedTheme.fontUri?.let { fontFamilyFromPath(it) } ?: FontFamily.Default }
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // When automatic text colour is on, subtitles and chrome use the Material onBackground colour;
    // otherwise they use the stored ARGB value.
    val onBg = if (cfg.subtitleTextAuto()) MaterialTheme.colorScheme.onBackground else Color(cfg.subtitleTextColor)
    // Resolves an asset id to its uri and gives null for a null id or an id with no loaded asset,
    // for example before the asset list emits.
    val assetUri = { id: Long? -> id?.let { i -> assets.find { it.id == i }?.uri } }

    // Selection, dialogs and sheets.
    var selecting by remember { mutableStateOf(false) }
    // This holds line ids instead of lines. It is a snapshot state list, so adding or removing an
    // id recomposes the row highlights and the selection bar.
    val selection = remember { mutableStateListOf<Long>() }
    // selectedLines is in subtitle order and ignores any selected id that is not among the current
    // track's lines.
    val selectedLines = lines.filter { it.id in selection }
    var showFavoriteDialog by remember { mutableStateOf(false) }
    // A non-null target opens TagNoteDialog; the tab chooses between tag and note, and the Note
    // and Tag buttons each set both values.
    var tagNoteTarget by remember { mutableStateOf<TagNoteTarget?>(null) }
    var tagNoteTab by remember { mutableStateOf(TagOrNote.Tag) }
    var editingLine by remember { mutableStateOf<SubtitleLineEntity?>(null) }
    var showSpeed by remember { mutableStateOf(false) }
    var showSleep by remember { mutableStateOf(false) }
    var showQueue by remember { mutableStateOf(false) }
    var showExport by remember { mutableStateOf(false) }
    // A non-null section opens the settings sheet on that tab; the tab chips switch it and
    // dismissing sets it back to null.
    var settingsSection by remember { mutableStateOf<PlayerSettingsSection?>(null) }
    var manualImmersive by remember { mutableStateOf(false) }
    // The job of the running sleep timer. The sleep button is shown as active while this job
    // reports isActive.
    var sleepJob by remember { mutableStateOf<Job?>(null) }
    // A one-line message shown under the content. Export, favorite, tag, note and background
    // actions write it.
    val status = remember { mutableStateOf("") }
    // Leaves selection mode and drops every id; the dialogs call this once they have read the
    // lines they need.
    fun clearSelection() { selecting = false; selection.clear() }

    // Otome-game layout state.
    val selectedOtomeBackgroundOrientation = remember { mutableStateOf("Portrait") }
    val selectedOtomeDialogBackgroundOrientation = remember { mutableStateOf("Portrait") }
    // The slot the next mode-icon pick fills. The two icon buttons in the sheet set it just before
    // the picker launches.
    val selectedOtomeIconSlot = remember { mutableStateOf(IconSlots.PLAYER_OTOME_AUTO) }
    // In auto mode the otome box follows playback; in manual mode tapping the box jumps to the
    // next line.
    var otomeAuto by remember { mutableStateOf(true) }
    // The otome background maps are keyed by these string forms of the ids, and the same keys are
    // used to write and to read them.
    val otomeWorkKey = workId.toString()
    val otomeTrackKey = shownTrackId.toString()

    // This single image-only request is reused by all four image pickers.
    val imageRequest = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
    // A cancelled pick delivers a null uri, which is ignored; a real pick imports the image for
    // this work and track in the chosen orientation.
    val otomeBgPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) scope.launch { importOtomeBackground(container, uri, otomeWorkKey, otomeTrackKey, selectedOtomeBackgroundOrientation) }
    }
    val otomeDialogPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) scope.launch { importOtomeDialogBackground(container, uri, selectedOtomeDialogBackgroundOrientation) }
    }
    val otomeIconPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) scope.launch { importOtomeModeIcon(container, uri, selectedOtomeIconSlot) }
    }
    // The background picked here goes to this work, and its result message lands in status.
    val backgroundPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) scope.launch { applyPlayerBackground(container, uri, workId, status) }
    }
    // The last chosen format and content. This is stored before the file picker opens, because the
    // picker's callback reads it afterwards.
    var exportChoice by remember { mutableStateOf(ExportFormat.Srt to ExportContent.Original) }
    // After the user names a file, the subtitles of the current track are written to it as plain
    // text.
    val exportPicker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri: Uri? ->
        if (uri != null) {
            // The export text is built from the lines as they are when the callback runs, on the
            // calling thread, and only the write moves to IO.
            val text = SubtitleExporter.export(lines, exportChoice.second, exportChoice.first)
            scope.launch {
                // runCatching covers the stream opening, the null assertion and the write, so any
                // failure among them ends in the failure message instead of a crash.
                status.value = runCatching {
                    withContext(Dispatchers.IO) {
                        // Mode "wt" opens the file for writing and truncates it, so an existing
                        // file chosen again is replaced instead of appended to.
                        context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(text.toByteArray()) }
                    }
                    "已导出字幕"
                }.getOrElse { "导出失败" }
            }
        }
    }

    // These flags are read from the controller during composition, so they refresh when something
    // else makes the screen recompose.
    val hasPrevious = controller?.hasPreviousMediaItem() == true
    val hasNext = controller?.hasNextMediaItem() == true
    // Bundles everything the control panel reads. The track height, thumb size and icon size are
    // fixed here instead of coming from the theme.
    val uiState = PlayerControlsUiState(
        isPlaying = isPlaying.value,
        position = position,
        duration = duration,
        player = controller,
        appliedTheme = appliedTheme,
        assets = assets,
        sliderColor = Color(cfg.sliderColorOr()),
        glowColor = Color(cfg.playerGlowColorOr()),
        onBg = onBg,
        thumbPath = assetUri(cfg.sliderThumbAssetId),
        trackHeight = 4f,
        thumbSize = 16f,
        controlIconSize = 28f,
        hasPrevious = hasPrevious,
        hasNext = hasNext,
        desktopLyricsEnabled = cfg.desktopLyricsEnabled,
        manualImmersive = manualImmersive,
        activeColor = Color(cfg.subtitleActiveColorOr()),
        playbackSpeed = playbackSpeed.value,
        queueHasItems = queue.isNotEmpty(),
        sleepTimerActive = sleepJob?.isActive == true,
        repeatMode = repeatMode.value,
    )
    // The panel's callbacks. Those that open dialogs only flip local flags; the rest call the
    // controller or the theme editor.
    val actions = PlayerControlsActions(
        onPrevious = { controller?.seekToPreviousMediaItem() },
        onNext = { controller?.seekToNextMediaItem() },
        onShowSpeed = { showSpeed = true },
        onToggleDesktopLyrics = { editor.edit { it.copy(desktopLyricsEnabled = !it.desktopLyricsEnabled) } },
        onToggleImmersive = { manualImmersive = !manualImmersive },
        onShowQueue = { showQueue = true },
        onShowSleepTimer = { showSleep = true },
        onToggleRepeat = {
            val next = when (repeatMode.value) {
                // Each press moves one step through the cycle: OFF goes to ALL, ALL goes to ONE,
                // and ONE or any other value goes back to OFF.
                Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                else -> Player.REPEAT_MODE_OFF
            }
            controller?.repeatMode = next
            repeatMode.value = next
            editor.edit {
                // The new mode is also saved into the theme under its string name, so it is stored
                // together with the rest of the player settings.
                it.copy(repeatMode = when (next) { Player.REPEAT_MODE_ALL -> "ListLoop"; Player.REPEAT_MODE_ONE -> "SingleLoop"; else -> "None" })
            }
        },
        onInteraction = { if (manualImmersive) manualImmersive = false },
    )
    // A line with no start time does nothing when tapped.
    val onSeekLine: (SubtitleLineEntity) -> Unit = { line -> line.startMillis?.let { controller?.seekTo(it) } }
    // A long press enters selection mode and adds the line only if it is not already there, so
    // pressing the same line twice keeps one id.
    val onLongPressLine: (SubtitleLineEntity) -> Unit = { line ->
        selecting = true
        if (line.id !in selection) selection.add(line.id)
    }
    // Toggling removes or adds one id; when the last id goes, selection mode ends.
    val onToggleLine: (SubtitleLineEntity) -> Unit = { line ->
        if (line.id in selection) selection.remove(line.id) else selection.add(line.id)
        if (selection.isEmpty()) selecting = false
    }

    // In immersive mode the whole screen is clickable, and any tap calls onInteraction, which
    // turns immersive off again.
    Box(Modifier.fillMaxSize().then(if (manualImmersive) Modifier.clickable { actions.onInteraction() } else Modifier)) {
        // The work's own player background takes precedence over the theme background; work is
        // null before its first emission, so the theme background shows until then.
        PlayerBackdrop(layoutMode, work?.playerBackgroundUri ?: appliedTheme.backgroundUri, cfg.backgroundOpacity, work?.coverUri)
        // The otome layout adds its own full-screen image above the backdrop.
        if (layoutMode == PlayerLayoutMode.OtomeGame) {
            // A scope of "Work" reads the per-work maps; any other value reads the per-track maps.
            val byWork = cfg.otomeBackgroundApplyScope == "Work"
            // For example, with work scope in landscape for work 42, the id comes from
            // otomeWorkLandscapeBackgroundAssetIds["42"]; a missing key gives null and no image is
            // drawn.
            val id = if (byWork) {
                (if (isLandscape) cfg.otomeWorkLandscapeBackgroundAssetIds else cfg.otomeWorkPortraitBackgroundAssetIds)[otomeWorkKey]
            } else {
                (if (isLandscape) cfg.otomeTrackLandscapeBackgroundAssetIds else cfg.otomeTrackPortraitBackgroundAssetIds)[otomeTrackKey]
            }
            assetUri(id)?.let { AsyncImage(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        }
        // The content starts below the status bar, while the backdrop behind it fills the screen.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
            // Immersive mode hides the top bar together with the control panel below.
            if (!manualImmersive) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = onBg) }
                    // Shows the track title, then the work title, then nothing, cut to one line
                    // with an ellipsis.
                    Text(
                        currentTrack?.title ?: work?.title ?: "",
                        Modifier.weight(1f),
                        color = onBg,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The settings sheet always opens on the Layout tab.
                    IconButton(onClick = { settingsSection = PlayerSettingsSection.Layout }) { Icon(Icons.Default.Settings, "播放器设置", tint = onBg) }
                    // Clearing the background needs the loaded work, so before the work emits this
                    // entry does nothing.
                    OverflowMenu(
                        listOf(
                            MenuEntry.Item("导出字幕") { showExport = true },
                            MenuEntry.Item("设置播放器背景") { backgroundPicker.launch(imageRequest) },
                            MenuEntry.Item("清除播放器背景") { work?.let { w -> scope.launch { clearPlayerBackground(container, w, status) } } },
                        ),
                    )
                }
            }
            // The otome layout pushes its dialog box to the bottom with a weighted spacer and
            // shows one line at a time.
            if (layoutMode == PlayerLayoutMode.OtomeGame) {
                Spacer(Modifier.weight(1f))
                // Before any line becomes active, for example before the first start time, the
                // first line is shown.
                val line = activeLine ?: lines.firstOrNull()
                if (line != null) {
                    // The speaker is the track's cv when it is not blank, otherwise the track
                    // title, otherwise empty. A width of 0f makes the box fill the width, and 160f
                    // is its minimum height in portrait.
                    OtomeDialogLine(
                        line, currentTrack?.cv?.ifBlank { null } ?: currentTrack?.title ?: "", line.translation ?: "",
                        line.id in selection, activeIndex, lines.indexOf(line), 20f, cfg.subtitleActiveColorOr(),
                        cfg.showTranslation, cfg.showFurigana, cfg.showRomaji, fontFamily,
                        assetUri(if (isLandscape) cfg.otomeDialogLandscapeBackgroundAssetId else cfg.otomeDialogPortraitBackgroundAssetId) ?: "",
                        cfg.playerPanelOpacity, isLandscape, otomeAuto, 0f, 160f, Modifier.padding(12.dp),
                        onLongPressLine,
                        {
                            // While selecting, a tap toggles this line. In manual mode a tap seeks
                            // to the next line's start, and on the last line getOrNull returns
                            // null so nothing happens. In auto mode a tap does nothing.
                            if (selecting) onToggleLine(line)
                            else if (!otomeAuto) lines.getOrNull(lines.indexOf(line) + 1)?.let(onSeekLine)
                        },
                        {
                            // Flips between auto and manual; the icon slot, fallback icon and
                            // label all follow the new value.
                            IconButton(onClick = { otomeAuto = !otomeAuto }) {
                                ThemedIcon(
                                    if (otomeAuto) IconSlots.PLAYER_OTOME_AUTO else IconSlots.PLAYER_OTOME_MANUAL,
                                    if (otomeAuto) Icons.Default.Autorenew else Icons.Default.TouchApp,
                                    if (otomeAuto) "自动" else "手动", appliedTheme, assets,
                                )
                            }
                        },
                        { Text(formatMillis(position), color = Color.White, style = MaterialTheme.typography.labelSmall) },
                    )
                } else {
                    // Shown when the track has no subtitle lines, since there is then no line for
                    // the dialog box.
                    Text("当前音轨没有字幕", Modifier.padding(24.dp), color = onBg)
                }
            } else {
                // Artwork appears only in current-line mode and outside immersive; the full-text
                // mode gives the whole height to the list.
                if (!manualImmersive && displayMode == SubtitleDisplayMode.CurrentLine) {
                    // The cv falls back from the track to the work, and the cover does the same.
                    // An empty record cover uri means CoverDisc draws no record image.
                    PlayerArtwork(
                        layoutMode, isPlaying.value, currentTrack?.title ?: "", currentTrack?.cv ?: work?.cv ?: "",
                        currentTrack?.coverUri ?: work?.coverUri ?: "", assetUri(cfg.playerRecordCoverAssetId) ?: "",
                        Modifier.fillMaxWidth().padding(vertical = 12.dp), { actions.onToggleImmersive() },
                    )
                }
                // 20f is the active size and 14f the translation and empty-text size. Shadow is on
                // and stroke is off. The selection is passed as a plain list copy of the state
                // list.
                SubtitleArea(
                    lines, activeLine, activeIndex, displayMode, 20f, 14f, cfg.subtitleActiveColorOr(),
                    onBg.argb(), "当前音轨没有字幕", cfg.showTranslation, cfg.showFurigana, cfg.showRomaji,
                    true, false, fontFamily, Modifier.weight(1f).fillMaxWidth(),
                    onSeekLine, onLongPressLine, selecting, selection.toList(), onToggleLine,
                )
            }
            // The selection bar sits between the subtitles and the controls whenever selection
            // mode is on.
            if (selecting) {
                Row(
                    Modifier.fillMaxWidth().background(glassContainerColor(cfg.playerPanelOpacity)).padding(4.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The count comes from the raw selection size, so it includes any id that is
                    // not among the current lines.
                    Text("已选 ${selection.size} 行", color = onBg, style = MaterialTheme.typography.labelMedium)
                    TextButton(onClick = { showFavoriteDialog = true }) { Text("收藏") }
                    // Tag and note both act on the first selected line as the dialog target and
                    // differ only in which tab they open.
                    TextButton(onClick = {
                        selectedLines.firstOrNull()?.let { tagNoteTarget = TagNoteTarget(TargetType.Subtitle, it.id, workId, shownTrackId) }
                        tagNoteTab = TagOrNote.Note
                    }) { Text("笔记") }
                    TextButton(onClick = {
                        selectedLines.firstOrNull()?.let { tagNoteTarget = TagNoteTarget(TargetType.Subtitle, it.id, workId, shownTrackId) }
                        tagNoteTab = TagOrNote.Tag
                    }) { Text("标签") }
                    // Editing is allowed for exactly one selected line.
                    TextButton(enabled = selectedLines.size == 1, onClick = { editingLine = selectedLines.firstOrNull() }) { Text("编辑") }
                    IconButton(onClick = { clearSelection() }) { Icon(Icons.Default.Close, "取消选择", tint = onBg) }
                }
            }
            // The message stays until another action replaces it.
            if (status.value.isNotEmpty()) {
                Text(status.value, Modifier.padding(horizontal = 16.dp), color = onBg, style = MaterialTheme.typography.bodySmall)
            }
            if (!manualImmersive) {
                // The button pauses when the controller reports playing and plays otherwise,
                // reading the controller's own state instead of the isPlaying state.
                PlayerControls(uiState, actions, onSeek = { controller?.seekTo(it) }, onPlayPause = {
                    controller?.let { c -> if (c.isPlaying) c.pause() else c.play() }
                })
            }
        }
    }

    // Picking a chip sets the speed on the controller, stores it and closes the dialog; a speed
    // that matches no chip, such as 1.1, highlights none of them.
    if (showSpeed) {
        AlertDialog(
            onDismissRequest = { showSpeed = false },
            title = { Text("播放速度") },
            text = {
                FlowRowChips(SpeedChoices.map { "${it}x" }, "${playbackSpeed.value}x") { label ->
                    val speed = normalizePlaybackSpeed(label.removeSuffix("x").toFloat())
                    // The chip label "1.25x" loses its suffix, parses to 1.25f and is normalized
                    // before it is applied.
                    controller?.setPlaybackSpeed(speed)
                    playbackSpeed.value = speed
                    showSpeed = false
                }
            },
            confirmButton = { TextButton(onClick = { showSpeed = false }) { Text("关闭") } },
        )
    }
    // Any pick first cancels the running timer, so a new choice replaces the old one instead of
    // adding a second timer.
    if (showSleep) {
        AlertDialog(
            onDismissRequest = { showSleep = false },
            title = { Text("睡眠定时") },
            text = {
                FlowRowChips(listOf("关闭", "15 分钟", "30 分钟", "60 分钟"), null) { label ->
                    sleepJob?.cancel()
                    // Only the first word is parsed: "15 分钟" gives 15, while the first label has
                    // no number and gives null, so that choice just cancels.
                    val minutes = label.substringBefore(' ').toLongOrNull()
                    // 15 minutes waits 15 × 60,000 = 900,000 ms, then pauses and clears the job.
                    // Because the job lives in the screen's scope, leaving the screen cancels the
                    // timer too.
                    sleepJob = minutes?.let { m -> scope.launch { delay(m * 60_000); controller?.pause(); sleepJob = null } }
                    showSleep = false
                }
            },
            confirmButton = { TextButton(onClick = { showSleep = false }) { Text("关闭") } },
        )
    }
    if (showQueue) {
        // The sheet colour mixes the panel opacity with an opaque copy of the surface colour.
        ModalBottomSheet(onDismissRequest = { showQueue = false }, containerColor = glassContainerColor(cfg.playerPanelOpacity, MaterialTheme.colorScheme.surface.copy(alpha = 1f))) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("播放列表", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // Clear is disabled when the queue is empty.
                    TextButton(enabled = queue.isNotEmpty(), onClick = { scope.launch { clearPlaybackQueue(container) } }) { Text("清空") }
                }
                // The empty-list message and the forEach below are not exclusive, but an empty
                // queue gives the loop nothing to draw.
                if (queue.isEmpty()) Text("播放列表为空", Modifier.padding(vertical = 16.dp))
                queue.forEach { item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            item.title,
                            Modifier.weight(1f).clickable {
                                // Playing a queue entry loads its whole work as the playlist,
                                // taking one value from each repository flow instead of collecting
                                // them.
                                scope.launch {
                                    val c = controller ?: return@launch
                                    val workTracks = container.dramaRepository.observeTracksForWork(item.workId).first()
                                    val cover = container.dramaRepository.observeWork(item.workId).first()?.coverUri
                                    // The entry's track is the start index and falls back to the
                                    // first track if it is missing; playback starts at the entry's
                                    // saved position.
                                    val index = workTracks.indexOfFirst { it.id == item.trackId }.coerceAtLeast(0)
                                    c.setMediaItems(workTracks.map { it.toMediaItem(item.workId, cover) }, index, item.startMillis)
                                    c.prepare()
                                    c.play()
                                }
                            }.padding(vertical = 8.dp),
                            color = if (item.trackId == shownTrackId) MaterialTheme.colorScheme.primary else Color.Unspecified,
                        )
                        // Move up, move down and remove each pass the queue entry's id, and the
                        // queue flow redraws the list afterwards.
                        IconButton(onClick = { scope.launch { moveQueueItemToPrevious(container, item.id) } }) { Icon(Icons.Default.KeyboardArrowUp, "上移") }
                        IconButton(onClick = { scope.launch { moveQueueItemToNext(container, item.id) } }) { Icon(Icons.Default.KeyboardArrowDown, "下移") }
                        IconButton(onClick = { scope.launch { removeFromPlayerQueue(container, item.id) } }) { Icon(Icons.Default.Close, "移除") }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
    if (showFavoriteDialog) {
        // The folder chips read the State directly, so new folders show while the dialog is open.
        FavoriteLinesDialog(
            folders, cfg.settingsCardOpacity,
            onDismiss = { showFavoriteDialog = false },
            onConfirm = { folderId, newName ->
                val chosen = selectedLines
                showFavoriteDialog = false
                clearSelection()
                scope.launch {
                    // The branches are tried in order. A new name with one line, or a new name
                    // with a known track, creates a folder. A new name with several lines and no
                    // current track skips the folder and falls through to the folderId branch.
                    when {
                        // With one line, currentTrack can be null and the favorite's title then
                        // falls back to the line text.
                        newName != null && chosen.size == 1 -> addFavoriteInNewFolder(container, newName, chosen[0], workId, shownTrackId, currentTrack)
                        newName != null && currentTrack != null -> addFavoritesInNewFolder(container, newName, chosen, workId, shownTrackId, currentTrack)
                        chosen.size == 1 -> addFavoriteSubtitle(container, chosen[0], folderId, workId, shownTrackId, currentTrack)
                        else -> addFavoriteSubtitles(chosen, container, folderId, workId, shownTrackId, currentTrack)
                    }
                    // The message uses the count captured before the selection was cleared.
                    status.value = "已收藏 ${chosen.size} 行"
                }
            },
        )
    }
    // When the selection is empty, the dialog acts on the target line found by id among the
    // current lines.
    tagNoteTarget?.let { target ->
        TagNoteDialog(
            tab = tagNoteTab,
            onTab = { tagNoteTab = it },
            tagNames = tags.map { it.name },
            onDismiss = { tagNoteTarget = null },
            onTag = { name ->
                val chosen = selectedLines.ifEmpty { lines.filter { it.id == target.id } }
                tagNoteTarget = null
                clearSelection()
                scope.launch { tagSubtitleLines(container, name, chosen); status.value = "已为 ${chosen.size} 行添加标签" }
            },
            onNote = { content, rating ->
                val chosen = selectedLines.ifEmpty { lines.filter { it.id == target.id } }
                tagNoteTarget = null
                clearSelection()
                scope.launch {
                    // The target's trackId is preferred, and shownTrackId is used only when the
                    // target has none. One line and several lines go to different helpers.
                    if (chosen.size == 1) addSubtitleNote(container, chosen[0], target.workId, target.trackId ?: shownTrackId, content, rating)
                    else addSubtitleNotes(chosen, container, target.workId, target.trackId ?: shownTrackId, content, rating)
                    status.value = "已记录笔记"
                }
            },
        )
    }
    // Saving closes the dialog and clears the selection before the update is launched, so the
    // edited line comes back through the subtitle flow.
    editingLine?.let { line ->
        EditLineDialog(line, onDismiss = { editingLine = null }) { text, translation ->
            editingLine = null
            clearSelection()
            scope.launch { updateSubtitleText(container, line, text, translation) }
        }
    }
    // The export button is disabled when the track has no lines, but the dialog still opens so the
    // message can explain why.
    if (showExport) {
        ExportDialog(
            initial = exportChoice,
            hasLines = lines.isNotEmpty(),
            onDismiss = { showExport = false },
        ) { choice ->
            exportChoice = choice
            showExport = false
            // The suggested file name is the track title, or "subtitle" when there is no track,
            // followed by the chosen format's extension.
            exportPicker.launch("${currentTrack?.title ?: "subtitle"}.${choice.first.ext}")
        }
    }
    // The sheet edits the editor's copy of the config, while the desktop lyrics switch shows the
    // stored config's value.
    settingsSection?.let { section ->
        PlayerSettingsSheet(
            section, editor.cfg, editor.edit, container, cfg.desktopLyricsEnabled, actions.onToggleDesktopLyrics,
            cfg.settingsCardOpacity, { settingsSection = it }, { settingsSection = null },
            { scope.launch { clearWorkPlayerBackground(container, workId) } },
            selectedOtomeBackgroundOrientation.value, selectedOtomeDialogBackgroundOrientation.value,
            { selectedOtomeBackgroundOrientation.value = "Landscape" },
            { selectedOtomeBackgroundOrientation.value = "Portrait" },
            { otomeBgPicker.launch(imageRequest) },
            { selectedOtomeDialogBackgroundOrientation.value = "Landscape" },
            { selectedOtomeDialogBackgroundOrientation.value = "Portrait" },
            { otomeDialogPicker.launch(imageRequest) },
            { selectedOtomeIconSlot.value = IconSlots.PLAYER_OTOME_AUTO; otomeIconPicker.launch(imageRequest) },
            { selectedOtomeIconSlot.value = IconSlots.PLAYER_OTOME_MANUAL; otomeIconPicker.launch(imageRequest) },
        )
    }
}

/** The theme's or the work's background; the cover-gradient layout paints its palette instead. */
@Composable
private fun PlayerBackdrop(mode: PlayerLayoutMode, backgroundUri: String?, opacity: Float, coverUri: String?) {
    // The cover-gradient layout ignores the theme and work backgrounds and uses the fallback
    // colours.
    if (mode == PlayerLayoutMode.CoverGradient) {
        val colors = CoverGradientColors.Fallback
        // A vertical gradient is laid first, then a horizontal one whose side colours are at half
        // alpha and whose middle is transparent, so the side tints blend over it.
        Box(
            Modifier.fillMaxSize()
                .background(Brush.verticalGradient(listOf(colors.top, colors.center, colors.bottom)))
                .background(Brush.horizontalGradient(listOf(colors.left.copy(alpha = 0.5f), Color.Transparent, colors.right.copy(alpha = 0.5f)))),
        )
        // The cover is drawn over the gradients at 25% alpha when it exists.
        coverUri?.let { AsyncImage(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.25f) }
    } else if (backgroundUri != null) {
        // The Background layout shows the image fully opaque; every other layout uses the theme's
        // background opacity.
        val full = mode == PlayerLayoutMode.Background
        AsyncImage(backgroundUri, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = if (full) 1f else opacity)
    }
}

/** The control panel: seek bar, transport row and the extra buttons. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlayerControls(
    state: PlayerControlsUiState,
    actions: PlayerControlsActions,
    onSeek: (Long) -> Unit,
    onPlayPause: () -> Unit,
) {
    // While a drag is in progress the slider shows this value instead of the polled position, so
    // the 200 ms updates do not pull the thumb back under the finger.
    var dragging by remember { mutableStateOf<Float?>(null) }
    // The range is at least 0..1, so an unknown duration of 0 still gives a valid slider range.
    val max = state.duration.coerceAtLeast(1L).toFloat()
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // The seek happens once, when the drag ends, and dragging is cleared after it. Each drag
        // step also calls onInteraction.
        Slider(
            value = (dragging ?: state.position.toFloat()).coerceIn(0f, max),
            onValueChange = { dragging = it; actions.onInteraction() },
            onValueChangeFinished = { dragging?.let { onSeek(it.toLong()) }; dragging = null },
            valueRange = 0f..max,
            colors = SliderDefaults.colors(thumbColor = state.sliderColor, activeTrackColor = state.sliderColor),
            thumb = {
                if (state.thumbPath != null) {
                    // A themed thumb image is drawn at 1.5 times the default size, so 16f gives 24
                    // dp.
                    AsyncImage(state.thumbPath, null, Modifier.size(state.thumbSize.dp * 1.5f))
                } else {
                    // Without a thumb asset, a plain circle in the slider colour with a small
                    // shadow is drawn.
                    Box(Modifier.size(state.thumbSize.dp).shadow(4.dp, CircleShape).background(state.sliderColor, CircleShape))
                }
            },
            track = { sliderState ->
                val fraction = (sliderState.value - sliderState.valueRange.start) /
                    (sliderState.valueRange.endInclusive - sliderState.valueRange.start).coerceAtLeast(1f)
                Box(Modifier.fillMaxWidth().height(state.trackHeight.dp).background(state.onBg.copy(alpha = 0.25f), CircleShape)) {
                    // The filled part is the value's share of the range: position 30,000 of
                    // 120,000 ms fills 0.25 of the width. The denominator is at least 1 and the
                    // fraction is clamped to 0..1.
                    Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(state.trackHeight.dp).background(state.sliderColor, CircleShape))
                }
            },
        )
        Row(Modifier.fillMaxWidth()) {
            Text(formatMillis(state.position), color = state.onBg, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.weight(1f))
            Text(formatMillis(state.duration), color = state.onBg, style = MaterialTheme.typography.labelSmall)
        }
        // The transport row gets the glow colour as its colour, so the play/pause circle and the
        // glows of the side buttons share it.
        TransportRow(
            state.hasPrevious, state.isPlaying, state.hasNext, state.appliedTheme, state.assets,
            state.glowColor.argb(), actions.onPrevious, onPlayPause, actions.onNext,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            // These colours are turned into the theme's 0xAARRGGBB longs because GlowIconButton
            // takes Long colours.
            val tint = state.onBg.argb()
            val glow = state.glowColor.argb()
            val active = state.activeColor
            GlowIconButton(actions.onShowSpeed, tint, glow) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ThemedIcon(IconSlots.PLAYER_SPEED, Icons.Default.Speed, "倍速", state.appliedTheme, state.assets, tint = state.onBg)
                    Text("${state.playbackSpeed}x", color = state.onBg, style = MaterialTheme.typography.labelSmall)
                }
            }
            // The repeat button glows in any repeat mode except off and switches to the
            // single-repeat icon for REPEAT_MODE_ONE.
            GlowIconButton(actions.onToggleRepeat, tint, glow, active = state.repeatMode != Player.REPEAT_MODE_OFF) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val one = state.repeatMode == Player.REPEAT_MODE_ONE
                    ThemedIcon(
                        if (one) IconSlots.PLAYER_REPEAT_ONE else IconSlots.PLAYER_REPEAT,
                        if (one) Icons.Default.RepeatOne else Icons.Default.Repeat, "循环", state.appliedTheme, state.assets,
                        tint = if (state.repeatMode != Player.REPEAT_MODE_OFF) active else state.onBg,
                    )
                    Text(repeatLabel(state.repeatMode), color = state.onBg, style = MaterialTheme.typography.labelSmall)
                }
            }
            // The sleep button glows and takes the active colour while a timer job is running.
            GlowIconButton(actions.onShowSleepTimer, tint, glow, active = state.sleepTimerActive) {
                ThemedIcon(IconSlots.PLAYER_SLEEP, Icons.Default.Bedtime, "睡眠定时", state.appliedTheme, state.assets, tint = if (state.sleepTimerActive) active else state.onBg)
            }
            GlowIconButton(actions.onToggleDesktopLyrics, tint, glow, active = state.desktopLyricsEnabled) {
                ThemedIcon(IconSlots.PLAYER_DESKTOP_LYRICS, Icons.Default.Subtitles, "桌面字幕", state.appliedTheme, state.assets, tint = if (state.desktopLyricsEnabled) active else state.onBg)
            }
            // The immersive button glows while immersive mode is on, and its icon keeps the normal
            // text colour.
            GlowIconButton(actions.onToggleImmersive, tint, glow, active = state.manualImmersive) {
                ThemedIcon(IconSlots.PLAYER_IMMERSIVE, Icons.Default.Fullscreen, "沉浸模式", state.appliedTheme, state.assets, tint = state.onBg)
            }
            // The queue button glows whenever the queue has entries, which shows that it holds
            // entries, not that it is open.
            GlowIconButton(actions.onShowQueue, tint, glow, active = state.queueHasItems) {
                ThemedIcon(IconSlots.PLAYER_QUEUE, Icons.AutoMirrored.Filled.QueueMusic, "播放列表", state.appliedTheme, state.assets, tint = state.onBg)
            }
        }
    }
}

/** Cover, disc or record with the track's title and cv under it, as the layout mode draws it. */
@Composable
private fun PlayerArtwork(
    mode: PlayerLayoutMode,
    isPlaying: Boolean,
    title: String,
    cv: String,
    coverUri: String,
    recordCoverUri: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Title and cv are each left out when empty.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Every layout except Background and WaveOnly draws the disc at 220 dp.
        if (mode != PlayerLayoutMode.Background && mode != PlayerLayoutMode.WaveOnly) {
            CoverDisc(mode, isPlaying, coverUri, recordCoverUri, 220f, onClick)
        }
        // WaveAround draws the bars under the disc and WaveOnly draws them on their own.
        if (mode == PlayerLayoutMode.WaveAround || mode == PlayerLayoutMode.WaveOnly) {
            Row(Modifier.padding(top = 8.dp).height(24.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                val wave = rememberInfiniteTransition(label = "wave")
                // The phase runs from 0 to 1 over 900 ms and then back in reverse.
                val phase by wave.animateFloat(0f, 1f, infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse), label = "phase")
                // Each of the 16 bars offsets the phase by i × 0.37, so neighbours stay out of
                // step: at phase 0.5, bar 2 gives (0.5 + 0.74) % 1 = 0.24 and a height of 6 + 4.32
                // = 10.32 dp. Heights range from 6 to 24 dp, and a paused player leaves every bar
                // at 6 dp.
                repeat(16) { i ->
                    val h = if (isPlaying) 6f + 18f * ((phase + i * 0.37f) % 1f) else 6f
                    Box(Modifier.width(3.dp).height(h.dp).background(MaterialTheme.colorScheme.primary, CircleShape))
                }
            }
        }
        if (title.isNotEmpty()) Text(title, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium, maxLines = 1)
        if (cv.isNotEmpty()) Text(cv, style = MaterialTheme.typography.bodySmall, maxLines = 1)
    }
}

/** The cover: turning while playing as a CD or record, square in the cover-gradient layout. */
@Composable
private fun CoverDisc(mode: PlayerLayoutMode, isPlaying: Boolean, coverUri: String, recordCoverUri: String, size: Float, onClick: () -> Unit) {
    // Every layout except CoverGradient gets a round, spinning disc; CoverGradient gets a still,
    // rounded square.
    val round = mode != PlayerLayoutMode.CoverGradient
    val spin = rememberInfiniteTransition(label = "disc")
    // One full turn takes 12 seconds at a constant speed.
    val angle by spin.animateFloat(0f, 360f, infiniteRepeatable(tween(12_000, easing = LinearEasing)), label = "angle")
    val shape = if (round) CircleShape else RoundedCornerShape(16.dp)
    // The rotation is applied after the clip and only while round and playing; pausing sets the
    // angle to 0, so the disc snaps back upright.
    Box(
        Modifier.size(size.dp).shadow(12.dp, shape).clip(shape).background(Color(0xFF202020))
            .rotate(if (round && isPlaying) angle else 0f).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // In the record layout the record image fills the disc behind the cover.
        if (mode == PlayerLayoutMode.RecordCover && recordCoverUri.isNotEmpty()) {
            AsyncImage(recordCoverUri, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // Record and CD layouts shrink the cover to 62%, so a 220 dp disc gets a 136.4 dp cover
        // and leaves a ring of the disc or record around it.
        val inner = if (mode == PlayerLayoutMode.RecordCover || mode == PlayerLayoutMode.CdMachine) 0.62f else 1f
        if (coverUri.isNotEmpty()) {
            AsyncImage(coverUri, "封面", Modifier.size((size * inner).dp).clip(shape), contentScale = ContentScale.Crop)
        }
        // Round discs get a dark centre hole one tenth of the disc size, 22 dp at 220.
        if (round) Box(Modifier.size((size * 0.1f).dp).background(Color(0xFF101010), CircleShape))
    }
}

/** The play/pause button: a themed icon in a glowing circle. */
@Composable
private fun PlayPauseButton(
    isPlaying: Boolean,
    color: Long,
    glow: Long,
    applied: AppliedTheme,
    assets: List<AssetEntity>,
    iconSize: Float,
    onClick: () -> Unit,
) {
    // The circle is 2.2 times the icon size, so 30f gives 66 dp. The glow colour tints both shadow
    // layers and the fill uses color.
    Box(
        Modifier.size((iconSize * 2.2f).dp).shadow(10.dp, CircleShape, ambientColor = Color(glow), spotColor = Color(glow))
            .background(Color(color), CircleShape).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The slot, icon and label follow isPlaying: a pause icon while playing and a play icon
        // while paused, both tinted white.
        ThemedIcon(
            if (isPlaying) IconSlots.PLAYER_PAUSE else IconSlots.PLAYER_PLAY,
            if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
            if (isPlaying) "暂停" else "播放", applied, assets, Modifier.size(iconSize.dp), tint = Color.White,
        )
    }
}

/** Previous, play/pause and next. */
@Composable
private fun TransportRow(
    hasPrevious: Boolean,
    isPlaying: Boolean,
    hasNext: Boolean,
    applied: AppliedTheme,
    assets: List<AssetEntity>,
    color: Long,
    onPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
) {
    // The side buttons take their tint from the Material onBackground colour, not from the
    // subtitle colour used by the rest of the panel.
    val tint = MaterialTheme.colorScheme.onBackground.argb()
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
        // Previous and next dim and stop responding when the controller reports no item in that
        // direction.
        GlowIconButton(onPrevious, tint, color, enabled = hasPrevious) {
            ThemedIcon(IconSlots.PLAYER_PREVIOUS, Icons.Default.SkipPrevious, "上一首", applied, assets, Modifier.size(32.dp))
        }
        // The same colour is passed as both fill and glow, so the play/pause circle glows in its
        // own colour.
        PlayPauseButton(isPlaying, color, color, applied, assets, 30f, onPlayPause)
        GlowIconButton(onNext, tint, color, enabled = hasNext) {
            ThemedIcon(IconSlots.PLAYER_NEXT, Icons.Default.SkipNext, "下一首", applied, assets, Modifier.size(32.dp))
        }
    }
}

/** An icon button whose content glows in [glow] while [active]. */
@Composable
private fun GlowIconButton(
    onClick: () -> Unit,
    tint: Long,
    glow: Long,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    active: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The background is added after the clip, so the 22% glow follows the pill shape; disabled
    // buttons still draw but ignore clicks.
    Box(
        modifier.clip(RoundedCornerShape(50)).then(if (active) Modifier.background(Color(glow).copy(alpha = 0.22f)) else Modifier)
            .clickable(enabled = enabled, onClick = onClick).padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Content that reads LocalContentColor gets the tint, dropped to 38% alpha when disabled.
        CompositionLocalProvider(
            LocalContentColor provides Color(tint).copy(alpha = if (enabled) 1f else 0.38f),
        ) { content() }
    }
}

/** One subtitle line with its ruby and romaji, and its translation under it. */
@Composable
private fun RubyLineText(
    line: SubtitleLineEntity,
    color: Long,
    fontSize: Float,
    fontWeight: FontWeight,
    shadow: Boolean,
    stroke: Boolean,
    showFurigana: Boolean,
    showRomaji: Boolean,
    showTranslation: Boolean,
    fontFamily: FontFamily,
    modifier: Modifier = Modifier,
) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // The ruby words are decoded again on every recomposition of this line.
        val words = rubyWords(line)
        // Ruby is drawn only when the JSON decoded and furigana or romaji is switched on;
        // otherwise the plain text is drawn, even if ruby data exists.
        if (words != null && (showFurigana || showRomaji)) {
            FuriganaText(words, Color(color), fontSize, fontWeight, shadow, stroke, showFurigana, showRomaji, fontFamily = fontFamily)
        } else {
            OutlinedText(line.text, color, fontSize, fontWeight, shadow, stroke, fontFamily)
        }
        val tr = line.translation
        if (showTranslation && !tr.isNullOrBlank()) {
            // The translation uses 70% of the line size, so 20 gives 14, and its weight is always
            // normal.
            OutlinedText(tr, color, fontSize * 0.7f, FontWeight.Normal, shadow, stroke, fontFamily, Modifier.padding(top = 2.dp))
        }
    }
}

/** Plain text with the theme's shadow and outline. */
@Composable
private fun OutlinedText(
    text: String,
    color: Long,
    fontSize: Float,
    fontWeight: FontWeight,
    shadow: Boolean,
    stroke: Boolean,
    fontFamily: FontFamily,
    modifier: Modifier = Modifier,
) {
    // The Material body style is copied with this size, weight and family, and the text is
    // centred.
    val style = MaterialTheme.typography.bodyLarge.copy(
        fontSize = fontSize.sp,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        textAlign = TextAlign.Center,
        shadow = if (shadow) Shadow(Color.Black.copy(alpha = 0.6f), Offset(0f, 2f), 8f) else null,
    )
    Box(modifier) {
        // The outline is drawn first as a black 6-px stroke, and the fill text is drawn over it in
        // the same box, so the stroke shows around the glyphs.
        if (stroke) Text(text, color = Color.Black, style = style.copy(drawStyle = Stroke(width = 6f)))
        Text(text, color = Color(color), style = style)
    }
}

/** A line of the full-text list: tap seeks (or toggles while selecting), long press selects. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SubtitleLineRow(
    line: SubtitleLineEntity,
    timeLabel: String,
    translation: String,
    selected: Boolean,
    activeIndex: Int?,
    index: Int,
    fontSize: Float,
    color: Long,
    showTranslation: Boolean,
    showFurigana: Boolean,
    showRomaji: Boolean,
    fontFamily: FontFamily,
    modifier: Modifier,
    onLongPress: (SubtitleLineEntity) -> Unit,
    onClick: () -> Unit,
) {
    // A null activeIndex matches no index, so no row is active.
    val active = activeIndex == index
    // Inactive rows dim to 55% alpha, and the time label dims a further 60% on top of that.
    val shown = if (active) Color(color) else Color(color).copy(alpha = 0.55f)
    Row(
        modifier.fillMaxWidth()
            .then(if (selected) Modifier.background(Color(color).copy(alpha = 0.18f), RoundedCornerShape(8.dp)) else Modifier)
            .combinedClickable(onClick = onClick, onLongClick = { onLongPress(line) })
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selected) Text("✓ ", color = shown)
        Text(timeLabel, color = shown.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(end = 8.dp))
        // The translation passed in replaces the line's own translation. Inactive rows shrink to
        // 85% of the size given, and list rows draw without shadow or stroke.
        RubyLineText(
            line.copy(translation = translation), shown.argb(), if (active) fontSize else fontSize * 0.85f,
            if (active) FontWeight.Bold else FontWeight.Normal, false, false, showFurigana, showRomaji, showTranslation, fontFamily,
            Modifier.weight(1f),
        )
    }
}

/** The otome-game dialog box: speaker, the line, mode icon and position. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun OtomeDialogLine(
    line: SubtitleLineEntity,
    speaker: String,
    translation: String,
    selected: Boolean,
    activeIndex: Int?,
    index: Int,
    fontSize: Float,
    color: Long,
    showTranslation: Boolean,
    showFurigana: Boolean,
    showRomaji: Boolean,
    fontFamily: FontFamily,
    dialogBackgroundUri: String,
    dialogOpacity: Float,
    isLandscape: Boolean,
    autoMode: Boolean,
    width: Float,
    height: Float,
    modifier: Modifier,
    onLongPress: (SubtitleLineEntity) -> Unit,
    onClick: () -> Unit,
    leading: @Composable () -> Unit,
    trailing: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    // A width of 0 or less fills the available width. In landscape the minimum height drops to
    // 70%, so 160 becomes 112 dp. The panel opacity is clamped to 0..1 before it darkens the box.
    Box(
        modifier.then(if (width > 0f) Modifier.width(width.dp) else Modifier.fillMaxWidth())
            .heightIn(min = height.dp * (if (isLandscape) 0.7f else 1f))
            .clip(shape).background(Color.Black.copy(alpha = dialogOpacity.coerceIn(0f, 1f)))
            .then(if (selected) Modifier.border(2.dp, Color(color), shape) else Modifier)
            .combinedClickable(onClick = onClick, onLongClick = { onLongPress(line) }),
    ) {
        // The dialog background image is drawn over the black fill and under the text, and it
        // crops to the box.
        if (dialogBackgroundUri.isNotEmpty()) AsyncImage(dialogBackgroundUri, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Without a speaker, a weighted spacer keeps the leading content at the right
                // edge.
                if (speaker.isNotEmpty()) Text(speaker, color = Color(color), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                else Spacer(Modifier.weight(1f))
                leading()
            }
            // Dialog text is white with a shadow and no stroke, and the active line is set in
            // medium weight.
            RubyLineText(
                line.copy(translation = translation), Color.White.argb(), fontSize,
                if (activeIndex == index) FontWeight.Medium else FontWeight.Normal, true, false,
                showFurigana, showRomaji, showTranslation, fontFamily, Modifier.fillMaxWidth(),
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // The arrow shows only in manual mode, where tapping the box moves to the next
                // line.
                if (!autoMode) Text("▼ ", color = Color.White)
                trailing()
            }
        }
    }
}

/** The subtitle area: the current line alone, or the whole text following the position. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SubtitleArea(
    lines: List<SubtitleLineEntity>,
    activeLine: SubtitleLineEntity?,
    activeIndex: Int,
    displayMode: SubtitleDisplayMode,
    fontSize: Float,
    translationSize: Float,
    activeColor: Long,
    textColor: Long,
    emptyText: String,
    showTranslation: Boolean,
    showFurigana: Boolean,
    showRomaji: Boolean,
    shadow: Boolean,
    stroke: Boolean,
    fontFamily: FontFamily,
    modifier: Modifier = Modifier,
    onSeek: (SubtitleLineEntity) -> Unit,
    onLongPress: (SubtitleLineEntity) -> Unit,
    selecting: Boolean,
    selection: List<Long>,
    onToggle: (SubtitleLineEntity) -> Unit,
) {
    // An empty list shows the message at the translation size and ignores the display mode.
    if (lines.isEmpty()) {
        Box(modifier, contentAlignment = Alignment.Center) {
            OutlinedText(emptyText, textColor, translationSize, FontWeight.Normal, shadow, stroke, fontFamily)
        }
        return
    }
    // In current-line mode one line fills the area, and tapping it toggles the selection or seeks,
    // depending on selection mode.
    if (displayMode == SubtitleDisplayMode.CurrentLine) {
        val line = activeLine ?: lines.first()
        Box(
            modifier.combinedClickable(
                onClick = { if (selecting) onToggle(line) else onSeek(line) },
                onLongClick = { onLongPress(line) },
            ).padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The colour is the active colour when the line is selected or when any line is
            // active, and the text colour otherwise, which applies to the first-line fallback
            // before playback reaches a line.
            RubyLineText(
                line, if (line.id in selection) activeColor else if (activeLine != null) activeColor else textColor,
                fontSize, FontWeight.Bold, shadow, stroke, showFurigana, showRomaji, showTranslation, fontFamily,
            )
        }
        return
    }
    // Only the full-text mode reaches this point, because both earlier cases return.
    val listState = rememberLazyListState()
    // Each change of the active line scrolls so that it sits two rows below the top; for example,
    // index 5 scrolls to item 3, while index 1 scrolls to 0. An index of -1 leaves the list where
    // it is.
    LaunchedEffect(activeIndex) { if (activeIndex >= 0) listState.animateScrollToItem((activeIndex - 2).coerceAtLeast(0)) }
    LazyColumn(modifier, state = listState) {
        // Rows are keyed by line id, and LazyColumn requires those keys to be unique within the
        // list.
        itemsIndexed(lines, key = { _, l -> l.id }) { i, line ->
            SubtitleLineRow(
                line, line.startMillis?.let { formatMillis(it) } ?: "", line.translation ?: "", line.id in selection,
                activeIndex, i, fontSize * (if (i == activeIndex) 1f else translationSize / fontSize * 1.2f),
                if (i == activeIndex) activeColor else textColor, showTranslation, showFurigana, showRomaji, fontFamily,
                Modifier, onLongPress, { if (selecting) onToggle(line) else onSeek(line) },
            )
        }
    }
}

/** The otome layout's settings: backgrounds per orientation, where they apply, and the mode icons. */
@Composable
private fun OtomeSettings(
    cfg: SerializableThemeConfig,
    apply: ThemeApply,
    backgroundOrientation: String,
    dialogOrientation: String,
    onBackgroundLandscape: () -> Unit,
    onBackgroundPortrait: () -> Unit,
    onPickBackground: () -> Unit,
    onDialogLandscape: () -> Unit,
    onDialogPortrait: () -> Unit,
    onPickDialogBackground: () -> Unit,
    onPickAutoIcon: () -> Unit,
    onPickManualIcon: () -> Unit,
) {
    // The scope chip writes "Work" or "Track" into the theme, and any stored value other than
    // "Work" shows as the track chip.
    SectionLabel("乙女模式背景")
    FlowRowChips(listOf("作品", "单集"), if (cfg.otomeBackgroundApplyScope == "Work") "作品" else "单集") {
        apply { c -> c.copy(otomeBackgroundApplyScope = if (it == "作品") "Work" else "Track") }
    }
    // Orientation chips are not saved; they only pick which orientation the next background import
    // fills.
    FlowRowChips(listOf("横屏", "竖屏"), if (backgroundOrientation == "Landscape") "横屏" else "竖屏") {
        if (it == "横屏") onBackgroundLandscape() else onBackgroundPortrait()
    }
    OutlinedButton(onClick = onPickBackground) { Text("选择背景图") }
    SectionLabel("对话框背景")
    // The dialog background has its own orientation choice, separate from the scene background's.
    FlowRowChips(listOf("横屏", "竖屏"), if (dialogOrientation == "Landscape") "横屏" else "竖屏") {
        if (it == "横屏") onDialogLandscape() else onDialogPortrait()
    }
    OutlinedButton(onClick = onPickDialogBackground) { Text("选择对话框背景") }
    SectionLabel("模式图标")
    // Each icon button first sets the slot in PlayerScreen and then opens the picker.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onPickAutoIcon) { Text("自动模式图标") }
        OutlinedButton(onClick = onPickManualIcon) { Text("手动模式图标") }
    }
}

/** The Layout tab: the player look, the work's background and, in the otome layout, its settings. */
@Composable
private fun LayoutSettings(
    cfg: SerializableThemeConfig,
    apply: ThemeApply,
    backgroundOrientation: String,
    dialogOrientation: String,
    onClearWorkBackground: () -> Unit,
    opacity: Float,
    onBackgroundLandscape: () -> Unit,
    onBackgroundPortrait: () -> Unit,
    onPickBackground: () -> Unit,
    onDialogLandscape: () -> Unit,
    onDialogPortrait: () -> Unit,
    onPickDialogBackground: () -> Unit,
    onPickAutoIcon: () -> Unit,
    onPickManualIcon: () -> Unit,
) {
    // All Layout tab content sits on one glass panel with the sheet's opacity.
    Column(Modifier.fillMaxWidth().background(glassContainerColor(opacity), RoundedCornerShape(8.dp)).padding(8.dp)) {
        PlayerLookPanel(cfg, apply)
        // This clears the current work's player background.
        OutlinedButton(onClick = onClearWorkBackground) { Text("清除本作品的播放器背景") }
        // The otome settings appear only when the edited config's layout name is OtomeGame, so
        // they show as soon as that layout is picked in the look panel above.
        if (cfg.playerLayoutMode == PlayerLayoutMode.OtomeGame.name) {
            OtomeSettings(
                cfg, apply, backgroundOrientation, dialogOrientation, onBackgroundLandscape, onBackgroundPortrait,
                onPickBackground, onDialogLandscape, onDialogPortrait, onPickDialogBackground, onPickAutoIcon, onPickManualIcon,
            )
        }
    }
}

/** The in-player settings sheet: one tab per section, each showing its panels. */
@Composable
private fun PlayerSettingsSheet(
    section: PlayerSettingsSection,
    cfg: SerializableThemeConfig,
    apply: ThemeApply,
    container: AppContainer,
    desktopLyricsEnabled: Boolean,
    onToggleDesktopLyrics: () -> Unit,
    opacity: Float,
    onSectionChange: (PlayerSettingsSection) -> Unit,
    onDismiss: () -> Unit,
    onClearWorkBackground: () -> Unit,
    backgroundOrientation: String,
    dialogOrientation: String,
    onBackgroundLandscape: () -> Unit,
    onBackgroundPortrait: () -> Unit,
    onPickBackground: () -> Unit,
    onDialogLandscape: () -> Unit,
    onDialogPortrait: () -> Unit,
    onPickDialogBackground: () -> Unit,
    onPickAutoIcon: () -> Unit,
    onPickManualIcon: () -> Unit,
) {
    // Each section lists its panels under a row of tab chips and the section's label.
    SettingsSheet("播放器设置", onDismiss, opacity) {
        // Chips are labelled by section title and a pick is found again by title, so two sections
        // sharing a title would both lead to the first one.
        FlowRowChips(PlayerSettingsSection.entries.map { it.title }, section.title) { title ->
            onSectionChange(PlayerSettingsSection.entries.first { it.title == title })
        }
        SectionLabel(section.title)
        // The when lists all five sections, one branch each.
        when (section) {
            PlayerSettingsSection.Layout -> LayoutSettings(
                cfg, apply, backgroundOrientation, dialogOrientation, onClearWorkBackground, opacity,
                onBackgroundLandscape, onBackgroundPortrait, onPickBackground, onDialogLandscape, onDialogPortrait,
                onPickDialogBackground, onPickAutoIcon, onPickManualIcon,
            )
            PlayerSettingsSection.Subtitle -> SubtitlePanel(cfg, apply)
            PlayerSettingsSection.DesktopLyrics -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("显示桌面字幕", Modifier.weight(1f))
                    // The switch only calls the toggle, which flips the stored value, so its
                    // checked state follows the stored config instead of the edited copy.
                    Switch(checked = desktopLyricsEnabled, onCheckedChange = { onToggleDesktopLyrics() })
                }
                DesktopLyricsPanel(container, cfg, apply)
            }
            PlayerSettingsSection.Interface -> {
                SliderBarPanel(container, cfg, apply)
                PlayerControlIconsPanel(container = container, config = cfg, onApply = apply)
                MiniPlayerPanel(cfg, apply)
            }
            PlayerSettingsSection.Immersive -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("全屏沉浸", Modifier.weight(1f))
                    // Full-screen immersive is written into the edited config through apply.
                    Switch(checked = cfg.globalFullscreen, onCheckedChange = { on -> apply { it.copy(globalFullscreen = on) } })
                }
                PlaybackBehaviorPanel(cfg, apply)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * A row of filter chips that wraps onto new lines; the chip whose label equals selected is
 * checked, and a null selected checks none. Tapping a chip passes its label back to onPick.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowChips(labels: List<String>, selected: String?, onPick: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        labels.forEach { label -> FilterChip(selected = label == selected, onClick = { onPick(label) }, label = { Text(label) }) }
    }
}

/** Favorite the selected lines into 未分类, a folder, or a folder made with the typed name. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FavoriteLinesDialog(
    folders: State<List<FavoriteFolderEntity>>,
    chipOpacity: Float,
    onDismiss: () -> Unit,
    onConfirm: (folderId: Long?, newFolderName: String?) -> Unit,
) {
    // A null folder id means the lines go to no folder.
    val folderId = remember { mutableStateOf<Long?>(null) }
    var newName by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("收藏到") },
        text = {
            Column {
                // The chips write the chosen folder into folderId and read the folder list from
                // the State they are given.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { FavoriteFolderChips(chipOpacity, folderId, folders) }
                // A name typed here is trimmed, and a blank name becomes null on confirm, so
                // whitespace alone does not create a folder.
                OutlinedTextField(newName, { newName = it }, label = { Text("新建收藏夹") }, singleLine = true)
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(folderId.value, newName.trim().ifBlank { null }) }) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** Tag the lines (an existing tag or a new name) or write a note with a rating. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TagNoteDialog(
    tab: TagOrNote,
    onTab: (TagOrNote) -> Unit,
    tagNames: List<String>,
    onDismiss: () -> Unit,
    onTag: (String) -> Unit,
    onNote: (String, Int?) -> Unit,
) {
    // Keyed on the tab, so switching between tag and note clears the typed text, while the rating
    // survives.
    var text by remember(tab) { mutableStateOf("") }
    var rating by remember { mutableStateOf<Int?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { FlowRowChips(listOf("标签", "笔记"), if (tab == TagOrNote.Tag) "标签" else "笔记") { onTab(if (it == "标签") TagOrNote.Tag else TagOrNote.Note) } },
        text = {
            Column {
                if (tab == TagOrNote.Tag) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Tapping an existing tag applies it at once, without the save button.
                        tagNames.forEach { name -> TagPillView(name, null, modifier = Modifier.clickable { onTag(name) }.padding(2.dp)) }
                    }
                    OutlinedTextField(text, { text = it }, label = { Text("标签名") }, singleLine = true)
                } else {
                    // The star row edits the rating, which can be null.
                    StarRatingRow(rating) { rating = it }
                    OutlinedTextField(text, { text = it }, label = { Text("笔记内容") })
                }
            }
        },
        confirmButton = {
            TextButton(enabled = text.isNotBlank(), onClick = { if (tab == TagOrNote.Tag) onTag(text.trim()) else onNote(text, rating) }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * Edits the text and translation of one line and passes both to onSave as they are, so an emptied
 * translation is handed over as an empty string.
 */
@Composable
private fun EditLineDialog(line: SubtitleLineEntity, onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    // Keyed on the line id, so opening the dialog for another line resets both fields to that
    // line's values.
    var text by remember(line.id) { mutableStateOf(line.text) }
    var translation by remember(line.id) { mutableStateOf(line.translation ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑字幕") },
        text = {
            Column {
                OutlinedTextField(text, { text = it }, label = { Text("原文") })
                OutlinedTextField(translation, { translation = it }, label = { Text("译文") })
            }
        },
        confirmButton = { TextButton(onClick = { onSave(text, translation) }) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * The order of this map is the order of the content chips, and the dialog uses it to look up a
 * label from a value and a value from a label.
 */
private val ContentLabels = mapOf(ExportContent.Original to "原文", ExportContent.Translation to "译文", ExportContent.Bilingual to "双语")

/**
 * Lets the user choose a format and content, and passes them to onExport as a pair.
 */
@Composable
private fun ExportDialog(
    initial: Pair<ExportFormat, ExportContent>,
    hasLines: Boolean,
    onDismiss: () -> Unit,
    onExport: (Pair<ExportFormat, ExportContent>) -> Unit,
) {
    // The initial choice is read once when the dialog opens and is not reset by a later initial.
    var format by remember { mutableStateOf(initial.first) }
    var content by remember { mutableStateOf(initial.second) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("导出字幕") },
        text = {
            Column {
                if (!hasLines) Text("当前音轨没有字幕")
                SectionLabel("格式")
                // Format chips use each format's label, and a pick is found again by label.
                FlowRowChips(ExportFormat.entries.map { it.label }, format.label) { l -> format = ExportFormat.entries.first { it.label == l } }
                SectionLabel("内容")
                // A content with no label in the map would leave every content chip unchecked.
                FlowRowChips(ContentLabels.values.toList(), ContentLabels[content]) { l -> content = ContentLabels.entries.first { it.value == l }.key }
            }
        },
        confirmButton = { TextButton(enabled = hasLines, onClick = { onExport(format to content) }) { Text("导出") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/*
 * The restart entries of the composables above, one for each Player*Lambda class (PlayerArtworkLambda
 * calls composePlayerArtwork, and so on): each runs its composable on the composer it is given.
 */

@Suppress("UNCHECKED_CAST")
private fun runOn(composer: Composer, content: @Composable () -> Unit) = (content as (Composer, Int) -> Unit)(composer, 0)

/**
 * The parameter list follows PlayerArtworkLambda.invoke: the eight captured arguments, its Int
 * field as changed, then the composer and the cast changed value.
 */
fun composePlayerArtwork(
    mode: PlayerLayoutMode, isPlaying: Boolean, title: String, cv: String, coverUri: String, recordCoverUri: String,
    modifier: Modifier, onClick: Function0<Unit>, changed: Int, composer: Composer, changedNow: Int,
) = runOn(composer) { PlayerArtwork(mode, isPlaying, title, cv, coverUri, recordCoverUri, modifier, onClick) }

/**
 * This matches PlayerCoverDiscLambda: six captured arguments, its trailing Int as changed, then
 * the composer and the cast changed value.
 */
fun composeCoverDisc(
    mode: PlayerLayoutMode, isPlaying: Boolean, coverUri: String, recordCoverUri: String, size: Float,
    onClick: Function0<Unit>, changed: Int, composer: Composer, changedNow: Int,
) = runOn(composer) { CoverDisc(mode, isPlaying, coverUri, recordCoverUri, size, onClick) }

/**
 * The list arrives untyped and is cast to List<AssetEntity> without checking its elements here.
 */
@Suppress("UNCHECKED_CAST")
fun composePlayPauseButton(
    isPlaying: Boolean, color: Long, glow: Long, applied: AppliedTheme, assets: List<*>, iconSize: Float,
    onClick: Function0<Unit>, changed: Int, composer: Composer, changedNow: Int,
) = runOn(composer) { PlayPauseButton(isPlaying, color, glow, applied, assets as List<AssetEntity>, iconSize, onClick) }

/**
 * The assets list is cast in the same way before the transport row is run.
 */
@Suppress("UNCHECKED_CAST")
fun composeTransportRow(
    hasPrevious: Boolean, isPlaying: Boolean, hasNext: Boolean, applied: AppliedTheme, assets: List<*>, color: Long,
    onPrevious: Function0<Unit>, onPlayPause: Function0<Unit>, onNext: Function0<Unit>, changed: Int,
    composer: Composer, changedNow: Int,
) = runOn(composer) {
    TransportRow(hasPrevious, isPlaying, hasNext, applied, assets as List<AssetEntity>, color, onPrevious, onPlayPause, onNext)
}

/**
 * The content arrives as a Composer-taking function and is cast to a composable lambda before
 * GlowIconButton gets it. The two Ints come from the last two fields of
 * PlayerGlowIconButtonLambda.
 */
@Suppress("UNCHECKED_CAST")
fun composeGlowIconButton(
    onClick: Function0<Unit>, tint: Long, glow: Long, modifier: Modifier, enabled: Boolean, active: Boolean,
    content: Function2<Composer, Int, Unit>, changed: Int, default: Int, composer: Composer, changedNow: Int,
) = runOn(composer) { GlowIconButton(onClick, tint, glow, modifier, enabled, active, content as @Composable () -> Unit) }

/**
 * This takes the eleven RubyLineText arguments followed by the three Int fields of
 * PlayerRubyLineTextLambda.
 */
fun composeRubyLineText(
    line: SubtitleLineEntity, color: Long, fontSize: Float, fontWeight: FontWeight, shadow: Boolean, stroke: Boolean,
    showFurigana: Boolean, showRomaji: Boolean, showTranslation: Boolean, fontFamily: FontFamily, modifier: Modifier,
    changed: Int, changed1: Int, default: Int, composer: Composer, changedNow: Int,
) = runOn(composer) {
    RubyLineText(line, color, fontSize, fontWeight, shadow, stroke, showFurigana, showRomaji, showTranslation, fontFamily, modifier)
}

/**
 * This takes the eight OutlinedText arguments followed by the changed and default Ints of
 * PlayerOutlinedTextLambda.
 */
fun composeOutlinedText(
    text: String, color: Long, fontSize: Float, fontWeight: FontWeight, shadow: Boolean, stroke: Boolean,
    fontFamily: FontFamily, modifier: Modifier, changed: Int, default: Int, composer: Composer, changedNow: Int,
) = runOn(composer) { OutlinedText(text, color, fontSize, fontWeight, shadow, stroke, fontFamily, modifier) }

/**
 * onLongPress is accepted as an untyped Function1 and passed on to SubtitleLineRow.
 */
fun composeSubtitleLineRow(
    line: SubtitleLineEntity, timeLabel: String, translation: String, selected: Boolean, activeIndex: Int?, index: Int,
    fontSize: Float, color: Long, showTranslation: Boolean, showFurigana: Boolean, showRomaji: Boolean,
    fontFamily: FontFamily, modifier: Modifier, onLongPress: Function1<Any?, Unit>, onClick: Function0<Unit>,
    changed: Int, changed1: Int, composer: Composer, changedNow: Int,
) = runOn(composer) {
    SubtitleLineRow(
        line, timeLabel, translation, selected, activeIndex, index, fontSize, color, showTranslation, showFurigana,
        showRomaji, fontFamily, modifier, onLongPress, onClick,
    )
}

/**
 * This matches the twenty-six fields of PlayerOtomeDialogLineLambda: twenty-three arguments, then
 * the three Ints. The two slot functions are cast back to composable lambdas.
 */
@Suppress("UNCHECKED_CAST")
fun composeOtomeDialogLine(
    line: SubtitleLineEntity, speaker: String, translation: String, selected: Boolean, activeIndex: Int?, index: Int,
    fontSize: Float, color: Long, showTranslation: Boolean, showFurigana: Boolean, showRomaji: Boolean,
    fontFamily: FontFamily, dialogBackgroundUri: String, dialogOpacity: Float, isLandscape: Boolean, autoMode: Boolean,
    width: Float, height: Float, modifier: Modifier, onLongPress: Function1<Any?, Unit>, onClick: Function0<Unit>,
    leading: Function2<Composer, Int, Unit>, trailing: Function2<Composer, Int, Unit>,
    changed: Int, changed1: Int, changed2: Int, composer: Composer, changedNow: Int,
) = runOn(composer) {
    OtomeDialogLine(
        line, speaker, translation, selected, activeIndex, index, fontSize, color, showTranslation, showFurigana,
        showRomaji, fontFamily, dialogBackgroundUri, dialogOpacity, isLandscape, autoMode, width, height, modifier,
        onLongPress, onClick, leading as @Composable () -> Unit, trailing as @Composable () -> Unit,
    )
}

/**
 * lines and selection arrive as List<*> and are cast to their element types without checking here.
 */
@Suppress("UNCHECKED_CAST")
fun composeSubtitleArea(
    lines: List<*>, activeLine: SubtitleLineEntity, activeIndex: Int, displayMode: SubtitleDisplayMode,
    fontSize: Float, translationSize: Float, activeColor: Long, textColor: Long, emptyText: String,
    showTranslation: Boolean, showFurigana: Boolean, showRomaji: Boolean, shadow: Boolean, stroke: Boolean,
    fontFamily: FontFamily, modifier: Modifier, onSeek: Function1<Any?, Unit>, onLongPress: Function1<Any?, Unit>,
    selecting: Boolean, selection: List<*>, onToggle: Function1<Any?, Unit>,
    changed: Int, changed1: Int, changed2: Int, default: Int, composer: Composer, changedNow: Int,
) = runOn(composer) {
    SubtitleArea(
        lines as List<SubtitleLineEntity>, activeLine, activeIndex, displayMode, fontSize, translationSize, activeColor,
        textColor, emptyText, showTranslation, showFurigana, showRomaji, shadow, stroke, fontFamily, modifier, onSeek,
        onLongPress, selecting, selection as List<Long>, onToggle,
    )
}

/**
 * This takes the twelve OtomeSettings arguments followed by the two Int fields of
 * PlayerOtomeSettingsLambda.
 */
fun composeOtomeSettings(
    cfg: SerializableThemeConfig, apply: Function1<Any?, Unit>, backgroundOrientation: String, dialogOrientation: String,
    onBackgroundLandscape: Function0<Unit>, onBackgroundPortrait: Function0<Unit>, onPickBackground: Function0<Unit>,
    onDialogLandscape: Function0<Unit>, onDialogPortrait: Function0<Unit>, onPickDialogBackground: Function0<Unit>,
    onPickAutoIcon: Function0<Unit>, onPickManualIcon: Function0<Unit>, changed: Int, changed1: Int,
    composer: Composer, changedNow: Int,
) = runOn(composer) {
    OtomeSettings(
        cfg, apply, backgroundOrientation, dialogOrientation, onBackgroundLandscape, onBackgroundPortrait, onPickBackground,
        onDialogLandscape, onDialogPortrait, onPickDialogBackground, onPickAutoIcon, onPickManualIcon,
    )
}

/**
 * This takes the fourteen LayoutSettings arguments followed by the two Int fields of
 * PlayerLayoutSettingsLambda, in the same order.
 */
fun composeLayoutSettings(
    cfg: SerializableThemeConfig, apply: Function1<Any?, Unit>, backgroundOrientation: String, dialogOrientation: String,
    onClearWorkBackground: Function0<Unit>, opacity: Float,
    onBackgroundLandscape: Function0<Unit>, onBackgroundPortrait: Function0<Unit>, onPickBackground: Function0<Unit>,
    onDialogLandscape: Function0<Unit>, onDialogPortrait: Function0<Unit>, onPickDialogBackground: Function0<Unit>,
    onPickAutoIcon: Function0<Unit>, onPickManualIcon: Function0<Unit>, changed: Int, changed1: Int,
    composer: Composer, changedNow: Int,
) = runOn(composer) {
    LayoutSettings(
        cfg, apply, backgroundOrientation, dialogOrientation, onClearWorkBackground, opacity, onBackgroundLandscape,
        onBackgroundPortrait, onPickBackground, onDialogLandscape, onDialogPortrait, onPickDialogBackground,
        onPickAutoIcon, onPickManualIcon,
    )
}

/**
 * This takes the twenty PlayerSettingsSheet arguments in the same order as the composable,
 * followed by two Ints, the composer and the changed value.
 */
fun composePlayerSettingsSheet(
    section: PlayerSettingsSection, cfg: SerializableThemeConfig, apply: Function1<Any?, Unit>, container: AppContainer,
    desktopLyricsEnabled: Boolean, onToggleDesktopLyrics: Function0<Unit>, opacity: Float,
    onSectionChange: Function1<Any?, Unit>, onDismiss: Function0<Unit>, onClearWorkBackground: Function0<Unit>,
    backgroundOrientation: String, dialogOrientation: String,
    onBackgroundLandscape: Function0<Unit>, onBackgroundPortrait: Function0<Unit>, onPickBackground: Function0<Unit>,
    onDialogLandscape: Function0<Unit>, onDialogPortrait: Function0<Unit>, onPickDialogBackground: Function0<Unit>,
    onPickAutoIcon: Function0<Unit>, onPickManualIcon: Function0<Unit>, changed: Int, changed1: Int,
    composer: Composer, changedNow: Int,
) = runOn(composer) {
    PlayerSettingsSheet(
        section, cfg, apply, container, desktopLyricsEnabled, onToggleDesktopLyrics, opacity, onSectionChange, onDismiss,
        onClearWorkBackground, backgroundOrientation, dialogOrientation, onBackgroundLandscape, onBackgroundPortrait,
        onPickBackground, onDialogLandscape, onDialogPortrait, onPickDialogBackground, onPickAutoIcon, onPickManualIcon,
    )
}
