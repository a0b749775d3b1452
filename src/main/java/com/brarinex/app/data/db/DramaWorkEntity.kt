package com.brarinex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A work on the shelf. shelfShape "" follows the shelf's view mode; shelfX/shelfY place the card in
 * the free (shuffle) layout, negative meaning not placed yet.
 */
@Entity(tableName = "drama_works")
data class DramaWorkEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val cv: String = "",
    val coverUri: String? = null,
    val playerBackgroundUri: String? = null,
    val circle: String = "",
    val description: String = "",
    val linkUrl: String = "",
    val categoryId: Long? = null,
    val shelfShape: String = "",
    val shelfX: Float = -1f,
    val shelfY: Float = -1f,
    val sortOrder: Int = 0,
    val addedAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
