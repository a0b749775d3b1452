/*
 * Describes one row of the Room assets table, also serializable; id 0 lets Room generate the key
 * on insert.
 */
package com.brarinex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * createdAt defaults to the clock time when the object is built, not when it is inserted.
 */
@Entity(tableName = "assets")
@Serializable
data class AssetEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val name: String,
    val uri: String,
    val mimeType: String? = null,
    val contentHash: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
