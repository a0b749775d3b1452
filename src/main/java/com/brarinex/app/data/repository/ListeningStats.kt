/*
 * Holds listening totals and counts plus two top lists of Long pairs, all defaulting to zero or
 * empty.
 */
package com.brarinex.app.data.repository

data class ListeningStats(
    val listenedMillis: Long = 0,
    val playCount: Int = 0,
    val workCount: Int = 0,
    val trackCount: Int = 0,
    val topWorks: List<Pair<Long, Long>> = emptyList(),
    val topTracks: List<Pair<Long, Long>> = emptyList()
)
