/*
 * Immutable value holding a tag's id, name, optional color, icon URI and style.
 */
package com.brarinex.app.data.repository

data class AssignedTagChip(
    val tagId: Long,
    val name: String,
    val color: Long?,
    val iconUri: String? = null,
    val style: String = ""
)
