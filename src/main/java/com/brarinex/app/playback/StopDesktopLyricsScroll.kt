package com.brarinex.app.playback

internal suspend fun PlaybackService.stopDesktopLyricsScroll() {
    // Only turns scrolling off; copy keeps every other config field at its current value.
    container.themeRepository.updateCurrentTheme { config -> config.copy(desktopLyricsScroll = false) }
}
