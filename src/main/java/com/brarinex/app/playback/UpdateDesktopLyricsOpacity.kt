package com.brarinex.app.playback

internal suspend fun PlaybackService.updateDesktopLyricsOpacity(opacity: Float) {
    // The text opacity is stored as given; AppliedThemeCollector clamps it to 0.2..1.
    container.themeRepository.updateCurrentTheme { config -> config.copy(desktopLyricsOpacity = opacity) }
}
