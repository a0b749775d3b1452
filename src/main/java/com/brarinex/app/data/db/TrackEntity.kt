/*
 * Room row for one audio track of a DramaWorkEntity, linked by workId, so deleting that work also
 * deletes its tracks.
 */
package com.brarinex.app.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The foreign key rejects a workId with no matching work, and the (workId, sortOrder) index covers
 * a per-work scan sorted by sortOrder.
 */
@Entity(
    tableName = "tracks",
    foreignKeys = [
        ForeignKey(
            entity = DramaWorkEntity::class,
            parentColumns = ["id"],
            childColumns = ["workId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("workId"), Index("workId", "sortOrder")],
)
data class TrackEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val workId: Long,
    val title: String,
    val cv: String = "",
    val audioUri: String,
    val durationMillis: Long = 0,
    val sortOrder: Int = 0,
    val progressMillis: Long = 0,
    val coverUri: String? = null,
)
