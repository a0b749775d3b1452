package com.brarinex.app.playback

/**
 * Example: percent 30 is stored as 150.0, with the sum computed in Int first.
 */
internal suspend fun PlaybackService.updateControlsTheme9(percent: Int) {
    // Stored value is shifted up by 120 from the given progress (width 120..480)
    container.themeRepository.updateCurrentTheme { config -> config.copy(desktopLyricsWidth = (percent + 120).toFloat()) }
}
