package com.brarinex.app.data.repository

import com.brarinex.app.data.db.PlaybackRecordEntity

/**
 * Empty input yields zero totals and counts and empty top lists. Top lists rank ids by summed
 * listenedMillis and keep at most five; ties stay in first-seen order because the sort is stable.
 */
fun List<PlaybackRecordEntity>.toStats(): ListeningStats =
    ListeningStats(
        totalListenedMillis = sumOf { it.listenedMillis },
        totalPlayCount = sumOf { it.playCountIncrement },
        // number of distinct works and distinct tracks listened to
        map { it.workId }.distinct().size,
        map { it.trackId }.distinct().size,
        topWorkContributions = groupBy { it.workId }
            .mapValues { (_, value) -> value.sumOf { it.listenedMillis } }
            .toList()
            .sortedByDescending { it.second }
            .take(5),
        topTrackContributions = groupBy { it.trackId }
            .mapValues { (_, value) -> value.sumOf { it.listenedMillis } }
            .toList()
            .sortedByDescending { it.second }
            .take(5),
    )
