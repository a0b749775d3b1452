package com.brarinex.app.playback

/**
 * Example: progress 3 is stored as 13.0, with the sum computed in Int first.
 */
internal suspend fun PlaybackService.updateDesktopLyricsFontSize(progress: Int) {
    // Stored value is shifted up by 10 from the given progress (font size 10..40)
    container.themeRepository.updateCurrentTheme { config -> config.copy(desktopLyricsFontSize = (progress + 10).toFloat()) }
}
