/*
 * Room row for one subtitle file of a track, which lines reference through subtitleFileId;
 * createdAt defaults to construction time in epoch milliseconds.
 */
package com.brarinex.app.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "subtitle_files",
    indices = [Index("trackId")],
)
data class SubtitleFileEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val trackId: Long,
    val name: String,
    val source: String = "Import",
    val lineCount: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
)
