package com.brarinex.app.data.db

import kotlinx.serialization.Serializable

/**
 * Ties one tag to a target named by type and id; createdAt defaults to construction time.
 */
@Serializable
data class TagAssignmentEntity(
    val id: Long = 0,
    val tagId: Long,
    val targetType: String,
    val targetId: Long,
    val createdAt: Long = System.currentTimeMillis()
)
