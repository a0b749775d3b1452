/*
 * Room queries for playback history: an insert returns the generated row id, and every read lists
 * records newest first, either live as a Flow or once as a list.
 */
package com.brarinex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface StatsDao {
    @Insert
    suspend fun insertPlaybackRecord(record: PlaybackRecordEntity): Long

    /**
     * BETWEEN includes both ends, so records played exactly at from or at to are returned.
     */
    @Query("SELECT * FROM playback_records WHERE playedAt BETWEEN :from AND :to ORDER BY playedAt DESC")
    fun observeRecords(from: Long, to: Long): Flow<List<PlaybackRecordEntity>>

    @Query("SELECT * FROM playback_records ORDER BY playedAt DESC")
    fun observeAllRecords(): Flow<List<PlaybackRecordEntity>>

    @Query("SELECT * FROM playback_records ORDER BY playedAt DESC")
    suspend fun getAllRecords(): List<PlaybackRecordEntity>

    @Query("DELETE FROM playback_records")
    suspend fun clearPlaybackRecords()
}
