package com.brarinex.app.playback

/**
 * Records a listen of this track within this work.
 */
internal suspend fun PlaybackService.recordTrackListening(workId: Long, trackId: Long) {
    container.playbackRepository.recordListening(workId, trackId, 0L, 1)
}
