package com.brarinex.app.data.db

import kotlinx.serialization.Serializable

/**
 * A decoded record without createdAt gets the current time, not zero.
 */
@Serializable
data class WorkAttachmentEntity(
    val id: Long = 0,
    val workId: Long,
    val name: String,
    val uri: String,
    val type: String,
    val mimeType: String? = null,
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
