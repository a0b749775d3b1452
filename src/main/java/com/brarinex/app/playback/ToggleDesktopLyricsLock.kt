package com.brarinex.app.playback

/**
 * Flips the current theme's lock flag, which blocks overlay dragging when set.
 */
internal suspend fun PlaybackService.toggleDesktopLyricsLock() {
    container.themeRepository.updateCurrentTheme { theme ->
        theme.copy(desktopLyricsLocked = !theme.desktopLyricsLocked)
    }
}
