package com.brarinex.app.playback

private suspend fun PlaybackService.updateControlsTheme12(offset: Long) {
    // The offset is stored as given, with no shift, clamp or unit conversion.
    container.themeRepository.updateCurrentTheme { config -> config.copy(overlaySubtitleLeadMs = offset) }
}
