package com.brarinex.app.playback

private suspend fun PlaybackService.updateControlsTheme11(loopMode: Int) {
    // The Int loop mode is widened to Float because the config field holds a Float.
    container.themeRepository.updateCurrentTheme { config -> config.copy(controlsLoopMode = loopMode.toFloat()) }
}
