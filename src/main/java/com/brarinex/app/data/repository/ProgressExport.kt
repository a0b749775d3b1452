/*
 * Serializable pair of a track id and its saved playback position.
 */
package com.brarinex.app.data.repository

import kotlinx.serialization.Serializable

@Serializable
data class ProgressExport(
    val trackId: Long,
    val progressMillis: Long
)
