/*
 * Shows the player that is playing as a docked panel (MiniPlayerContent) or as a floating bar
 * (MiniPlayerOverlay). Both call rememberMiniPlayerState, which copies the player's track id, play
 * state, position, duration and volume into Compose state. It keeps them current with a listener
 * and a polling effect, and it looks up the subtitle line at the current position from the
 * repository. MiniPlayerControls and MiniPlayerBar are stateless: they draw only the values and
 * callbacks they are given, and every callback acts directly on the Player.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.subtitle.activeLineAt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf

/** What the mini player shows of [player], kept in Compose state while it is on screen. */
private class MiniPlayerState(val player: Player) {
    /**
     * The media id is parsed as a Long, so a missing or non-numeric id gives null. A null id
     * disables the docked controls and yields no subtitle line.
     */
    val trackId = mutableStateOf(player.currentMediaItem?.mediaId?.toLongOrNull())
    /**
     * Both this and trackId are handed to MiniPlayerListener, and the polling effect restarts
     * whenever either one changes.
     */
    val isPlaying = mutableStateOf(player.isPlaying)
    /**
     * Position, duration and volume start at 0, 0 and 1 and are written only by the polling loop.
     */
    val position = mutableLongStateOf(0L)
    val duration = mutableLongStateOf(0L)
    val volume = mutableFloatStateOf(1f)
    /**
     * Reading trackId.value subscribes the reader to track changes, so the player's metadata,
     * which is not Compose state, is read again on each new track.
     */
    val title: String? get() = trackId.value.let { player.mediaMetadata.title?.toString() }
    val artist: String get() = trackId.value.let { player.mediaMetadata.artist?.toString().orEmpty() }
}

/**
 * Returns the shared state together with the text of the subtitle line active at the current
 * position, or "" when there is none.
 */
@Composable
private fun rememberMiniPlayerState(player: Player, container: AppContainer): Pair<MiniPlayerState, String> {
    // Keyed on player, so a different Player instance gets a fresh state object.
    val state = remember(player) { MiniPlayerState(player) }
    // The listener is added when this enters composition, and both player and listener are handed
    // to the dispose result.
    DisposableEffect(player) {
        val listener = MiniPlayerListener(state.trackId, state.isPlaying)
        player.addListener(listener)
        MiniPlayerDisposeResult(player, listener)
    }
    // Position is read again every half second while playing, once otherwise.
    LaunchedEffect(player, state.isPlaying.value, state.trackId.value) {
        // The do-while runs the body at least once, so a paused player still shows a fresh
        // position after a track change. It keeps looping only while playing.
        do {
            state.position.longValue = player.currentPosition
            // Media3 reports an unknown duration as a negative constant, so it is clamped to 0,
            // which makes the progress read 0.
            state.duration.longValue = player.duration.coerceAtLeast(0L)
            state.volume.floatValue = player.volume
            // The delay also runs once before the loop exits when paused; a change of key cancels
            // the effect anyway.
            delay(500)
        } while (state.isPlaying.value)
    }
    val trackId = state.trackId.value
    // Keyed on trackId, so the same flow is kept across recompositions. A null id collects an
    // empty list, so the line stays "".
    val lines = remember(trackId) { trackId?.let { container.dramaRepository.observeSubtitles(it) } ?: flowOf(emptyList()) }
        .collectAsState(emptyList())
    // Recomputed on every recomposition, which the position write triggers every half second while
    // playing.
    return state to lines.value.activeLineAt(state.position.longValue)?.text.orEmpty()
}

/**
 * A finished queue is seeked to 0 first, so play starts over instead of staying at the end.
 */
private fun Player.playOrPause() = if (isPlaying) pause() else { if (playbackState == Player.STATE_ENDED) seekTo(0); play() }

/** The docked mini player: [content] (e.g. the cover) then the controls with the current line and progress. */
@Composable
fun MiniPlayerContent(
    player: Player,
    title: String,
    elevation: Float,
    container: AppContainer,
    theme: AppliedTheme,
    content: @Composable () -> Unit,
) {
    // Each mini player form keeps its own state, listener and polling loop.
    val (state, line) = rememberMiniPlayerState(player, container)
    val duration = state.duration.longValue
    Surface(
        color = MaterialTheme.colorScheme.surface.copy(alpha = glassSurfaceAlpha(theme.config.navBarOpacity)),
        shadowElevation = elevation.dp,
    ) {
        // The content slot sits first at its own size, and the controls take the remaining width
        // through weight(1f).
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            content()
            Box(Modifier.weight(1f).padding(start = 8.dp)) {
                // Progress is position over duration, for example 30_000 / 120_000 = 0.25. It is
                // clamped so a position past the end shows full, and it is 0 while the duration is
                // unknown.
                MiniPlayerControls(
                    title = state.title ?: title,
                    subtitle = line,
                    artist = state.artist,
                    isPlaying = state.isPlaying.value,
                    progress = if (duration > 0) (state.position.longValue.toFloat() / duration).coerceIn(0f, 1f) else 0f,
                    duration = duration,
                    volume = state.volume.floatValue,
                    isEnabled = state.trackId.value != null,
                    onPrevious = { player.seekToPreviousMediaItem() },
                    onPlayPause = { player.playOrPause() },
                    onNext = { player.seekToNextMediaItem() },
                    // Closing stops playback and empties the queue, which hides the mini player.
                    onClose = {
                        player.stop()
                        player.clearMediaItems()
                    },
                )
            }
        }
    }
}

/** The floating mini player: a rounded bar showing the current line (or the title) over the content's edge. */
@Composable
fun MiniPlayerOverlay(
    player: Player,
    title: String,
    elevation: Float,
    container: AppContainer,
    theme: AppliedTheme,
    content: @Composable () -> Unit,
) {
    val (state, line) = rememberMiniPlayerState(player, container)
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        content()
        Box(Modifier.weight(1f)) {
            // The active subtitle line wins. If it is blank, the player's metadata title is used,
            // then the title passed in.
            MiniPlayerBar(
                title = line.ifBlank { state.title ?: title },
                isPlaying = state.isPlaying.value,
                accent = Color(theme.config.primaryColor),
                elevation = elevation,
                onPrevious = { player.seekToPreviousMediaItem() },
                onPlayPause = { player.playOrPause() },
                onNext = { player.seekToNextMediaItem() },
            )
        }
    }
}

/**
 * The stateless floating bar: one ellipsized line and three buttons with no enabled flag.
 */
@Composable
fun MiniPlayerBar(
    title: String,
    isPlaying: Boolean,
    accent: Color,
    elevation: Float,
    onPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
) {
    Surface(shape = RoundedCornerShape(28.dp), shadowElevation = elevation.dp) {
        Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            IconButton(onClick = onPrevious) { Icon(Icons.Default.SkipPrevious, contentDescription = "上一首") }
            IconButton(onClick = onPlayPause) { MiniBarPlayPauseIcon(isPlaying, accent) }
            // The next icon is always drawn as available here, unlike the docked controls.
            IconButton(onClick = onNext) { MiniBarSkipNextIcon(hasNext = true) }
        }
    }
}

/**
 * The stateless docked controls: two text lines, transport buttons gated by isEnabled, and a
 * progress bar.
 */
@Composable
fun MiniPlayerControls(
    title: String,
    subtitle: String,
    artist: String,
    isPlaying: Boolean,
    progress: Float,
    duration: Long,
    volume: Float,
    isEnabled: Boolean,
    onPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                // The current subtitle line, else the CV; the track's length follows.
                val second = subtitle.ifBlank { artist }
                // Minutes are not wrapped into hours, so 125_000 ms gives "2:05" and 3_725_000 ms
                // gives "62:05". An unknown length gives "".
                val length = if (duration > 0) "%d:%02d".format(duration / 60_000, duration / 1000 % 60) else ""
                // Blank parts are dropped before joining. An empty subtitle with artist "A" and
                // length "2:05" shows "A · 2:05", and all-blank parts show nothing.
                Text(
                    listOf(second, length).filter { it.isNotBlank() }.joinToString(" · "),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The mute icon appears only when the volume is exactly 0.
            if (volume == 0f) Icon(Icons.Default.VolumeOff, contentDescription = "静音", modifier = Modifier.size(18.dp))
            IconButton(onClick = onPrevious, enabled = isEnabled) { Icon(Icons.Default.SkipPrevious, contentDescription = "上一首") }
            IconButton(onClick = onPlayPause, enabled = isEnabled) { MiniBarPlayPauseIcon(isPlaying, MaterialTheme.colorScheme.primary) }
            IconButton(onClick = onNext, enabled = isEnabled) { MiniBarSkipNextIcon(hasNext = isEnabled) }
            // Close is not gated by isEnabled, so it works even without a track id.
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "关闭播放") }
        }
        // Progress is passed as a lambda, which reads the value captured at this composition.
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().padding(top = 2.dp))
    }
}
