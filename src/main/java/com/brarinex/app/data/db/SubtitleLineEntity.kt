/*
 * Room row for one subtitle line of a track and a file.
 */
package com.brarinex.app.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique indexes let each lineIndex appear once per track and once per file, so two files of
 * one track cannot both hold the same lineIndex.
 */
@Entity(
    tableName = "subtitle_lines",
    indices = [Index("trackId"), Index("subtitleFileId"), Index(value = ["trackId", "lineIndex"], unique = true), Index(value = ["subtitleFileId", "lineIndex"], unique = true), Index(value = ["trackId", "startMillis", "endMillis"])],
)
data class SubtitleLineEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val trackId: Long,
    val subtitleFileId: Long = 0L,
    val lineIndex: Int,
    val text: String,
    val startMillis: Long? = null,
    val endMillis: Long? = null,
    val sourceFormat: String = "Unknown",
    val rubyJson: String? = null,
    val romaji: String? = null,
    val translation: String? = null,
)
