/*
 * Describes one saved favorite as a row of the Room table "favorites", which kotlinx.serialization
 * can also encode.
 */
package com.brarinex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * An id of 0 lets Room generate the key on insert, and createdAt is stamped when the object is
 * built.
 */
@Entity(tableName = "favorites")
@Serializable
data class FavoriteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val type: String,
    val workId: Long? = null,
    val trackId: Long? = null,
    val subtitleLineId: Long? = null,
    val title: String,
    val content: String = "",
    val startMillis: Long? = null,
    val endMillis: Long? = null,
    val folderId: Long? = null,
    val createdAt: Long = System.currentTimeMillis()
)
