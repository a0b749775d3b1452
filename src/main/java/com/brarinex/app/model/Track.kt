/*
 * Holds one audio track of a work, with sort order and saved playback progress.
 */
package com.brarinex.app.model

data class Track(
    val id: Long,
    val workId: Long,
    val title: String,
    val cv: String,
    val audioUri: String,
    val durationMillis: Long,
    val sortOrder: Int,
    val progressMillis: Long
)
