/*
 * Room row for one theme, its settings kept as a configJson string, and also kotlinx-serializable.
 * Both timestamps default to creation time in epoch millis.
 */
package com.brarinex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Entity(tableName = "themes")
@Serializable
data class ThemeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val configJson: String,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val builtIn: Boolean = false,
)
