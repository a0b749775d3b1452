/*
 * Display title and type label plus optional work, track and start position.
 */
package com.brarinex.app.data.repository

data class ResolvedTarget(
    val title: String,
    val typeLabel: String,
    val workId: Long?,
    val trackId: Long?,
    val startMillis: Long?
)
