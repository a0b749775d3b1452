package com.brarinex.app.playback

internal suspend fun PlaybackService.updateDesktopLyricsHeight(height: Int) {
    // The Int slider value is widened to Float because the height field holds a Float (0..600).
    container.themeRepository.updateCurrentTheme { config -> config.copy(desktopLyricsHeight = height.toFloat()) }
}
