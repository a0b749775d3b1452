package com.brarinex.app.playback

/**
 * Clears the lock rather than toggling it, so repeated calls leave it unlocked.
 */
internal suspend fun PlaybackService.updateThemeForUnlockButton(): Unit {
    container.themeRepository.updateCurrentTheme { theme ->
        theme.copy(desktopLyricsLocked = false)
    }
}
