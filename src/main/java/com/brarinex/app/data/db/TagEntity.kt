package com.brarinex.app.data.db

import kotlinx.serialization.Serializable

/**
 * Color, styleColor and iconUri may be null; createdAt defaults to construction time.
 */
@Serializable
data class TagEntity(
    val id: Long = 0,
    val name: String,
    val color: Long? = null,
    val styleColor: Long? = null,
    val iconUri: String? = null,
    val styleJson: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
