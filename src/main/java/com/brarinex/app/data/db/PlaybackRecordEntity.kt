/*
 * Stores when a track of a work was played and how many milliseconds were heard, as a serializable
 * Room row.
 */
package com.brarinex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * As in play_queue, an id of 0 lets Room generate the key.
 */
@Entity(tableName = "playback_records")
@Serializable
data class PlaybackRecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val workId: Long,
    val trackId: Long,
    val playedAt: Long,
    val listenedMillis: Long,
    val playCountIncrement: Int = 0,
)
