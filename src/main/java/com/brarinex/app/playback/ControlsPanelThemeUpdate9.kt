package com.brarinex.app.playback

/**
 * Example: percent 30 is stored as 150.0, with the sum computed in Int first.
 */
private suspend fun PlaybackService.updateControlsTheme9(percent: Int) {
    // Stored value is shifted up by 120 from the given progress
    container.themeRepository.updateCurrentTheme { config -> config.copy(controlsCompactPercent = (percent + 120).toFloat()) }
}
