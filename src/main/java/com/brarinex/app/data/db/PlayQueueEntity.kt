/*
 * Defines one queued track of a work as a row of the Room play_queue table that kotlinx can also
 * serialize.
 */
package com.brarinex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * An id of 0 lets Room assign the key on insert; createdAt is read from the clock when the object
 * is built, not when it is stored.
 */
@Entity(tableName = "play_queue")
@Serializable
data class PlayQueueEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val workId: Long,
    val trackId: Long,
    val title: String = "",
    val startMillis: Long = 0,
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
)
