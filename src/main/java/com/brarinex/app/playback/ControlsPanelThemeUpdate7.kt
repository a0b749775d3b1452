package com.brarinex.app.playback

private suspend fun PlaybackService.updateControlsTheme7(gain: Float) {
    // The gain is stored as given; no clamping or range check happens here.
    container.themeRepository.updateCurrentTheme { config -> config.copy(overlaySubtitleGain = gain) }
}
