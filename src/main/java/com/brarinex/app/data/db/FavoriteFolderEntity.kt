/*
 * Room row for the favorite_folders table that kotlinx.serialization can also encode; leaving id
 * at 0 lets Room assign the key, and createdAt is stamped when the object is built.
 */
package com.brarinex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Serializable
@Entity(tableName = "favorite_folders")
data class FavoriteFolderEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val sortOrder: Int = 0,
    val color: Long? = null,
    val coverUri: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
