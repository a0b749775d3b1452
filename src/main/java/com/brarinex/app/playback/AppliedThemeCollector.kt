/*
 * Applies each emitted theme to the playback service. The theme's repeat mode and after-track
 * action become player settings. The desktop lyrics overlay style is then rebuilt from the theme
 * config plus the resolved background and font URIs, with numeric fields clamped into fixed
 * ranges.
 */
package com.brarinex.app.playback

import androidx.media3.common.Player
import com.brarinex.app.data.repository.AppliedTheme
import kotlinx.coroutines.flow.FlowCollector

internal class AppliedThemeCollector(private val service: PlaybackService) : FlowCollector<AppliedTheme> {
    override suspend fun emit(applied: AppliedTheme) {
        val cfg = applied.config
        // Any repeat-mode string other than the two named ones, including an unknown one, turns
        // repeating off.
        service.player.repeatMode = when (cfg.repeatMode) {
            "SingleLoop" -> Player.REPEAT_MODE_ONE
            "ListLoop" -> Player.REPEAT_MODE_ALL
            else -> Player.REPEAT_MODE_OFF
        }
        // Stop after each item only when nothing loops and auto-next is off
        service.player.pauseAtEndOfMediaItems = cfg.repeatMode == "None" && cfg.afterTrackAction != "AutoNext"
        service.overlayEnabled = cfg.desktopLyricsEnabled
        // Out-of-range values are clamped: a font size of 50 becomes 40, and a width of 100
        // becomes 120.
        service.overlayStyle = PlaybackService.OverlayStyle(
            fontSize = cfg.desktopLyricsFontSize.coerceIn(10f, 40f),
            textColor = cfg.desktopLyricsTextColor.toInt(),
            backgroundColor = cfg.desktopLyricsBgColor,
            backgroundOpacity = cfg.desktopLyricsBgOpacity.coerceIn(0f, 1f),
            textOpacity = cfg.desktopLyricsOpacity.coerceIn(0.2f, 1f),
            backgroundUri = applied.desktopLyricsBgUri,
            shadow = cfg.desktopLyricsShadow,
            width = cfg.desktopLyricsWidth.coerceIn(120f, 480f),
            height = cfg.desktopLyricsHeight.coerceIn(0f, 600f),
            scroll = cfg.desktopLyricsScroll,
            fontUri = applied.fontUri,
            showTranslation = cfg.showTranslation,
            orientation = cfg.desktopLyricsOrientation,
            locked = cfg.desktopLyricsLocked
        )
    }
}
