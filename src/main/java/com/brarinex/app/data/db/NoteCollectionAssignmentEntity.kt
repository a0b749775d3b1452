/*
 * A row that links one note to one note collection, serializable so backup files can carry it.
 */
package com.brarinex.app.data.db

import androidx.room.Entity
import kotlinx.serialization.Serializable

/**
 * The composite key lets a note appear in a given collection only once.
 */
@Entity(tableName = "note_collection_assignments", primaryKeys = ["collectionId", "noteId"])
@Serializable
data class NoteCollectionAssignmentEntity(
    val collectionId: Long,
    val noteId: Long,
    val createdAt: Long = System.currentTimeMillis(),
)
