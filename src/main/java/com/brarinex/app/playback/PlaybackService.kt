package com.brarinex.app.playback

import android.view.WindowManager
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.brarinex.app.DramApplication
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.SubtitleLineEntity
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Plays the queue in an ExoPlayer behind a MediaSession; the app's MediaController connects to it.
 * It applies the theme's repeat mode and after-track action, counts each track played in the stats,
 * keeps each track's progress, and shows the desktop-lyrics overlay.
 */
class PlaybackService : MediaSessionService() {
    lateinit var container: AppContainer
        private set
    lateinit var player: ExoPlayer
        private set
    private var session: MediaSession? = null
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var subtitlesJob: Job? = null
    private var countedMediaId: String? = null
    private var listeningItem: MediaItem? = null
    private var listeningFromMs = 0L
    internal val overlay = DesktopLyricsOverlay(this)

    var latestSubtitles: List<SubtitleLineEntity> = emptyList()
    var overlayEnabled: Boolean = false
        set(value) {
            field = value
            overlay.refresh()
        }
    var overlayStyle: OverlayStyle = OverlayStyle()
        set(value) {
            field = value
            overlay.refresh()
        }
    val windowManager: WindowManager by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }

    fun dp(v: Int): Int = (v * resources.displayMetrics.density).roundToInt()

    /** The desktop-lyrics look, read from the theme (clamped in AppliedThemeCollector). */
    data class OverlayStyle(
        val fontSize: Float = 18f,
        val textColor: Int = 0xFFFFFFFF.toInt(),
        val backgroundColor: Long? = null,
        val backgroundOpacity: Float = 0.35f,
        val textOpacity: Float = 1f,
        val backgroundUri: String? = null,
        val shadow: Boolean = true,
        val width: Float = 320f,
        val height: Float = 0f,
        val scroll: Boolean = false,
        val fontUri: String? = null,
        val showTranslation: Boolean = true,
        val orientation: String = "Horizontal",
        val locked: Boolean = false,
    )

    /** The overlay's drawn buttons; each icon is a polyline set in a 24-unit box, [inset] units in from its edges. */
    enum class OverlayIconButton(val label: String, val inset: Float, val strokes: List<FloatArray>) {
        Lock("锁定", 4f, listOf(floatArrayOf(5f, 11f, 19f, 11f, 19f, 21f, 5f, 21f, 5f, 11f), floatArrayOf(8f, 11f, 8f, 7f, 12f, 3f, 16f, 7f, 16f, 11f))),
        Unlock("解锁", 4f, listOf(floatArrayOf(5f, 11f, 19f, 11f, 19f, 21f, 5f, 21f, 5f, 11f), floatArrayOf(8f, 11f, 8f, 7f, 12f, 3f, 16f, 7f))),
        Settings("设置", 3f, listOf(floatArrayOf(3f, 6f, 21f, 6f), floatArrayOf(3f, 12f, 21f, 12f), floatArrayOf(3f, 18f, 21f, 18f))),
        Close("关闭", 6f, listOf(floatArrayOf(4f, 4f, 20f, 20f), floatArrayOf(20f, 4f, 4f, 20f))),
    }

    private val listener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            countedMediaId = null
            val trackId = mediaItem?.mediaId?.toLongOrNull()
            subtitlesJob?.cancel()
            subtitlesJob = scope.launch { observeLatestSubtitles(trackId) }
            // Reopening a track resumes where it was left, unless the caller asked for a start position.
            if (trackId != null && reason != Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT && player.currentPosition == 0L) {
                scope.launch {
                    val saved = container.playbackRepository.savedProgress(trackId)
                    if (saved > 0 && player.currentMediaItem?.mediaId == mediaItem.mediaId) player.seekTo(saved)
                }
            }
            if (player.playWhenReady) countPlay()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            recordListenedTime(player.currentPosition, player.currentMediaItem.takeIf { isPlaying }, player.currentPosition)
            if (isPlaying) countPlay() else saveProgress(player.currentMediaItem, player.currentPosition)
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            // A stretch still open goes on in the new place (the events may arrive after playback stopped).
            recordListenedTime(oldPosition.positionMs, newPosition.mediaItem.takeIf { listeningItem != null }, newPosition.positionMs)
            if (oldPosition.mediaItem?.mediaId == newPosition.mediaItem?.mediaId) {
                // A seek while paused is where the track is left.
                if (reason == Player.DISCONTINUITY_REASON_SEEK && !player.isPlaying) saveProgress(newPosition.mediaItem, newPosition.positionMs)
                return
            }
            // A track left by playing to its end starts over next time.
            val position = if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) 0L else oldPosition.positionMs
            saveProgress(oldPosition.mediaItem, position)
        }
    }

    /** Counts the current track once per transition to it, when it is set to play. */
    private fun countPlay() {
        val item = player.currentMediaItem ?: return
        if (countedMediaId == item.mediaId) return
        countedMediaId = item.mediaId
        val trackId = item.mediaId.toLongOrNull() ?: return
        val workId = item.mediaMetadata.extras?.getLong(EXTRA_WORK_ID) ?: return
        container.applicationScope.launch { recordTrackListening(workId, trackId) }
    }

    /** Adds the stretch played on [listeningItem] up to [endMs] to the stats; the next, if any, starts at [nextFromMs]. */
    private fun recordListenedTime(endMs: Long, next: MediaItem?, nextFromMs: Long) {
        val item = listeningItem
        val listened = endMs - listeningFromMs
        listeningItem = next
        listeningFromMs = nextFromMs
        val trackId = item?.mediaId?.toLongOrNull() ?: return
        val workId = item.mediaMetadata.extras?.getLong(EXTRA_WORK_ID) ?: return
        container.applicationScope.launch { container.statsRepository.recordPlayback(workId, trackId, listened) }
    }

    private fun saveProgress(item: MediaItem?, positionMs: Long) {
        val trackId = item?.mediaId?.toLongOrNull() ?: return
        // A track left at its end, or in its last second, starts over next time.
        val duration = if (item.mediaId == player.currentMediaItem?.mediaId) player.duration else C.TIME_UNSET
        val finished = player.playbackState == Player.STATE_ENDED && item.mediaId == player.currentMediaItem?.mediaId ||
            duration != C.TIME_UNSET && positionMs >= duration - 1000
        val position = if (finished) 0L else positionMs
        container.applicationScope.launch { container.playbackRepository.saveProgress(trackId, position) }
    }

    /** Items sent by a controller arrive without their URI; the track's own row supplies it. */
    private val callback = object : MediaSession.Callback {
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> {
            if (mediaItems.all { it.localConfiguration != null }) return Futures.immediateFuture(mediaItems)
            val resolved = SettableFuture.create<MutableList<MediaItem>>()
            scope.launch {
                resolved.set(
                    mediaItems.map { item ->
                        if (item.localConfiguration != null) return@map item
                        val uri = item.requestMetadata.mediaUri?.toString()
                            ?: item.mediaId.toLongOrNull()?.let { container.playbackRepository.audioUriOf(it) }
                        item.buildUpon().setUri(uri).build()
                    }.toMutableList(),
                )
            }
            return resolved
        }
    }

    override fun onCreate() {
        super.onCreate()
        container = (application as DramApplication).container
        player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        player.addListener(listener)
        session = MediaSession.Builder(this, player).setCallback(callback).build()
        scope.launch { container.themeRepository.observeAppliedTheme().collect(AppliedThemeCollector(this@PlaybackService)) }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: android.content.Intent?) {
        if (!player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        recordListenedTime(player.currentPosition, null, 0L)
        saveProgress(player.currentMediaItem, player.currentPosition)
        overlay.remove()
        scope.cancel()
        session?.release()
        session = null
        player.release()
        super.onDestroy()
    }
}

/** Maps an icon's x (24-unit box) to pixels, keeping the button's inset. */
fun iconPixelX(scale: Float, button: PlaybackService.OverlayIconButton, x: Float): Float =
    (button.inset + x * (24f - 2 * button.inset) / 24f) * scale

/** Maps an icon's y (24-unit box) to pixels, keeping the button's inset. */
fun iconPixelY(scale: Float, button: PlaybackService.OverlayIconButton, y: Float): Float =
    (button.inset + y * (24f - 2 * button.inset) / 24f) * scale
