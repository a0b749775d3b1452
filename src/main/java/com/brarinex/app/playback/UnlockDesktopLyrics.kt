package com.brarinex.app.playback

/**
 * Clears the theme's lock flag, allowing the overlay to be dragged.
 */
internal suspend fun PlaybackService.unlockDesktopLyrics() {
    container.themeRepository.updateCurrentTheme { theme ->
        theme.copy(desktopLyricsLocked = false)
    }
}
