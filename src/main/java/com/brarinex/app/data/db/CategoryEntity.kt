/*
 * Room table row for a shelf category, also serializable with kotlinx.serialization.
 */
package com.brarinex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * An id of 0 lets Room assign a new key on insert, and createdAt is stamped when the object is
 * built.
 */
@Entity(tableName = "categories")
@Serializable
data class CategoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val sortOrder: Int = 0,
    val styleColor: Long? = null,
    val showOnShelf: Boolean = true,
    val iconUri: String? = null,
    // 样式配置的 JSON 字符串，默认为空字符串。
    val styleJson: String = "",
    val createdAt: Long = System.currentTimeMillis(),
)
