package com.brarinex.app.playback

/**
 * Example: progress 30 is stored as 150.0, with the sum computed in Int first.
 */
internal suspend fun PlaybackService.updateDesktopLyricsWidth(progress: Int) {
    // Stored value is shifted up by 120 from the given progress (width 120..480)
    container.themeRepository.updateCurrentTheme { config -> config.copy(desktopLyricsWidth = (progress + 120).toFloat()) }
}
