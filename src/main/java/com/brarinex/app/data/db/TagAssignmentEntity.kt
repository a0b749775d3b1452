/*
 * Stores one link between a tag and a target as a Room row that kotlinx.serialization can also
 * serialize.
 */
package com.brarinex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Leaving id at 0 lets Room assign a new one on insert.
 */
@Entity(tableName = "tag_assignments")
@Serializable
data class TagAssignmentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tagId: Long,
    val targetType: String,
    val targetId: Long,
    val createdAt: Long = System.currentTimeMillis()
)
