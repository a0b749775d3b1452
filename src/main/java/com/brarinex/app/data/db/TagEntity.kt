/*
 * Holds one row of the tags table, serializable with kotlinx.serialization, with a name plus
 * optional colors and an icon.
 */
package com.brarinex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * createdAt defaults to the current epoch milliseconds when the object is built.
 */
@Entity(tableName = "tags")
@Serializable
data class TagEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val color: Long? = null,
    val styleColor: Long? = null,
    val iconUri: String? = null,
    val styleJson: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
