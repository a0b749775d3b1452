package com.brarinex.app.data.db

import kotlinx.serialization.Serializable

/**
 * Only id and playCountIncrement may be absent when decoding; every other field is required.
 */
@Serializable
data class PlaybackRecordEntity(
    val id: Long = 0,
    val workId: Long,
    val trackId: Long,
    val playedAt: Long,
    val listenedMillis: Long,
    val playCountIncrement: Int = 0,
)
