/*
 * Holds a tag chip's name, optional color, optional icon and style text.
 */
package com.brarinex.app.data.repository

data class TagChip(
    val name: String,
    val color: Long?,
    val iconUri: String? = null,
    val style: String = ""
)
