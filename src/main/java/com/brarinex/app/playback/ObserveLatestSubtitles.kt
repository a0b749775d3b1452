package com.brarinex.app.playback

/**
 * Collects subtitles for the id into the service; a null id clears them and returns.
 */
internal suspend fun PlaybackService.observeLatestSubtitles(id: Long?) {
    if (id == null) {
        latestSubtitles = emptyList()
        return
    }
    container.dramaRepository.observeSubtitles(id).collect(LatestSubtitlesCollector(this))
}
