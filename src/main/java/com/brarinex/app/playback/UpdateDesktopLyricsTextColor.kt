package com.brarinex.app.playback

internal suspend fun PlaybackService.updateDesktopLyricsTextColor(color: Long) {
    // The colour is stored as given (ARGB), with no shift or clamp.
    container.themeRepository.updateCurrentTheme { config -> config.copy(desktopLyricsTextColor = color) }
}
