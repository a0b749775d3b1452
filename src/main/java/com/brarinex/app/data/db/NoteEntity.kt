/*
 * Defines one row of the Room "notes" table, also serializable, linking note text and optional
 * rating to a target type and id.
 */
package com.brarinex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * An id of 0 lets Room generate the key on insert; both timestamps default to construction time in
 * epoch milliseconds.
 */
@Entity(tableName = "notes")
@Serializable
data class NoteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val targetType: String,
    val targetId: Long,
    val workId: Long? = null,
    val trackId: Long? = null,
    val content: String,
    val rating: Int? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
