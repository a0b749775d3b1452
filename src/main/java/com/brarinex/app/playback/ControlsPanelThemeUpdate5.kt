package com.brarinex.app.playback

/**
 * Example: buttonCode 3 is stored as 13.0, with the sum computed in Int first.
 */
internal suspend fun PlaybackService.updateControlsTheme5(buttonCode: Int) {
    // Stored value is shifted up by 10 from the given progress (font size 10..40)
    container.themeRepository.updateCurrentTheme { config -> config.copy(desktopLyricsFontSize = (buttonCode + 10).toFloat()) }
}
