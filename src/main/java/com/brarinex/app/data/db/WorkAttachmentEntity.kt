/*
 * Room table row for an attachment linked to a work by workId, also serializable with
 * kotlinx.serialization.
 */
package com.brarinex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * An id of 0 lets Room generate the key on insert.
 */
@Entity(tableName = "work_attachments")
@Serializable
data class WorkAttachmentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val workId: Long,
    val name: String,
    val uri: String,
    val type: String,
    val mimeType: String? = null,
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
