package com.brarinex.app.playback

private suspend fun PlaybackService.updateControlsTheme3() {
    // Only clears controlsEdited; copy keeps every other config field at its current value.
    container.themeRepository.updateCurrentTheme { config -> config.copy(controlsEdited = false) }
}
