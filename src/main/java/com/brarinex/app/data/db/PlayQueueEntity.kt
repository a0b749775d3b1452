package com.brarinex.app.data.db

import kotlinx.serialization.Serializable

/**
 * Fields missing from serialized input take their defaults; a missing createdAt becomes the
 * decoding time.
 */
@Serializable
data class PlayQueueEntity(
    val id: Long = 0,
    val workId: Long,
    val trackId: Long,
    val title: String = "",
    val startMillis: Long = 0,
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
)
