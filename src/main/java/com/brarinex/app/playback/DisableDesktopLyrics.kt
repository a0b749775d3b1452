package com.brarinex.app.playback

/**
 * Saves desktop lyrics as disabled in the current theme.
 */
internal suspend fun PlaybackService.disableDesktopLyrics() {
    container.themeRepository.updateCurrentTheme { theme ->
        theme.copy(desktopLyricsEnabled = false)
    }
}
