/*
 * Reads and writes each track's playback position through DramaDao and appends listening records
 * through StatsDao; the two paths share no state. recordListening stamps each record with the
 * current wall-clock time.
 */
package com.brarinex.app.data.repository

import com.brarinex.app.data.db.DramaDao
import com.brarinex.app.data.db.PlaybackRecordEntity
import com.brarinex.app.data.db.StatsDao

class PlaybackRepository(
    private val dramaDao: DramaDao,
    private val statsDao: StatsDao
) {
    suspend fun saveProgress(trackId: Long, progressMillis: Long) {
        dramaDao.updateProgress(trackId, progressMillis)
    }

    /** The position a track was left at, for resuming it (0 when unknown). */
    suspend fun savedProgress(trackId: Long): Long = dramaDao.getTrack(trackId)?.progressMillis ?: 0L

    suspend fun audioUriOf(trackId: Long): String? = dramaDao.getTrack(trackId)?.audioUri

    suspend fun recordListening(workId: Long, trackId: Long, listenedMillis: Long, playCountIncrement: Int = 0) {
        // Skips records that carry neither listened time nor a play count, so a call with 0 ms and
        // a 0 increment stores nothing.
        if (listenedMillis <= 0 && playCountIncrement <= 0) return
        statsDao.insertPlaybackRecord(
            PlaybackRecordEntity(
                workId = workId,
                trackId = trackId,
                playedAt = System.currentTimeMillis(),
                listenedMillis = listenedMillis,
                playCountIncrement = playCountIncrement
            )
        )
    }
}
