/*
 * Aggregates stored playback records into listening statistics and writes new records. Each
 * observe method maps a DAO flow, so its result is recomputed whenever the records emit.
 * observeTrend and observeTrackRanking aggregate all records in memory, while observeStats first
 * asks the DAO for a time window and then summarises it with toStats. Period boundaries are local
 * midnights in the system default zone.
 */
package com.brarinex.app.data.repository

import com.brarinex.app.data.db.PlaybackRecordEntity
import com.brarinex.app.data.db.StatsDao
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Totals sum listened time and play-count increments. topWorks and topTracks hold up to five (id,
 * listened millis) pairs, highest first; ties keep first-seen order because groupBy preserves
 * insertion order and the sort is stable. An empty list gives zeros and empty lists.
 */
fun List<PlaybackRecordEntity>.toStats(): ListeningStats =
    ListeningStats(
        listenedMillis = sumOf { it.listenedMillis },
        playCount = sumOf { it.playCountIncrement },
        // number of distinct works and distinct tracks listened to
        workCount = map { it.workId }.distinct().size,
        trackCount = map { it.trackId }.distinct().size,
        topWorks = groupBy { it.workId }
            .mapValues { (_, value) -> value.sumOf { it.listenedMillis } }
            .toList()
            .sortedByDescending { it.second }
            .take(5),
        topTracks = groupBy { it.trackId }
            .mapValues { (_, value) -> value.sumOf { it.listenedMillis } }
            .toList()
            .sortedByDescending { it.second }
            .take(5),
    )

class StatsRepository(private val dao: StatsDao) {
    fun observeAllRecords(): Flow<List<PlaybackRecordEntity>> = dao.observeAllRecords()

    fun observeTotalListened(): Flow<Long> = dao.observeAllRecords().map { records -> records.sumOf { it.listenedMillis } }

    fun observeTrend(range: StatsRange): Flow<List<StatsBucket>> = dao.observeAllRecords().map { records ->
        bucketize(records, range)
    }

    // Ranks every track by total listened millis and drops totals of zero or less; unlike toStats,
    // the list is not capped.
    fun observeTrackRanking(): Flow<List<Pair<Long, Long>>> = dao.observeAllRecords().map { records ->
        records.groupBy { it.trackId }
            .mapValues { (_, entries) -> entries.sumOf { it.listenedMillis } }
            .filter { it.value > 0L }
            .toList()
            .sortedByDescending { it.second }
    }

    // Returns buckets oldest first, ending with the current period: 7 days, 8 Monday-based weeks,
    // 12 calendar months or 5 calendar years, and ignores records outside them. Example: on a
    // Wednesday, the last Week bucket starts this Monday and the first starts seven Mondays
    // earlier.
    internal fun bucketize(records: List<PlaybackRecordEntity>, range: StatsRange): List<StatsBucket> {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        return when (range) {
            StatsRange.Day -> (6 downTo 0).map { minus ->
                val day = today.minusDays(minus.toLong())
                StatsBucket("${day.monthValue}/${day.dayOfMonth}", records.sumBetween(zone, day, day.plusDays(1)))
            }
            StatsRange.Week -> (7 downTo 0).map { minus ->
                val week = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(minus.toLong())
                StatsBucket("${week.monthValue}/${week.dayOfMonth}", records.sumBetween(zone, week, week.plusWeeks(1)))
            }
            StatsRange.Month -> (11 downTo 0).map { minus ->
                val month = today.withDayOfMonth(1).minusMonths(minus.toLong())
                StatsBucket("${month.monthValue}月", records.sumBetween(zone, month, month.plusMonths(1)))
            }
            StatsRange.Year -> (4 downTo 0).map { minus ->
                val year = today.withDayOfYear(1).minusYears(minus.toLong())
                StatsBucket(year.year.toString(), records.sumBetween(zone, year, year.plusYears(1)))
            }
        }
    }

    // Uses the half-open window from local midnight of from up to local midnight of toExclusive,
    // so a record at exactly the next midnight counts in the next bucket; the whole list is
    // scanned once per bucket.
    private fun List<PlaybackRecordEntity>.sumBetween(zone: ZoneId, from: LocalDate, toExclusive: LocalDate): Long {
        val start = from.atStartOfDay(zone).toInstant().toEpochMilli()
        val end = toExclusive.atStartOfDay(zone).toInstant().toEpochMilli()
        return filter { it.playedAt in start until end }.sumOf { it.listenedMillis }
    }

    fun observeStats(
        range: StatsRange,
        nowMillis: Long = System.currentTimeMillis()
    ): Flow<ListeningStats> {
        val zone = ZoneId.systemDefault()
        val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        val fromDate = when (range) {
            StatsRange.Day -> today
            StatsRange.Week -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            StatsRange.Month -> today.withDayOfMonth(1)
            StatsRange.Year -> today.withDayOfYear(1)
        }
        // Start comes from nowMillis, while end is the midnight after the device's current date.
        val start = fromDate.atStartOfDay(zone).toInstant().toEpochMilli()
        val end = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return dao.observeRecords(start, end).map { records ->
            records.toStats()
        }
    }

    suspend fun recordPlayback(workId: Long, trackId: Long, listenedMillis: Long, playCountIncrement: Int = 0) {
        // Nothing is stored when neither time nor play count would be added; playedAt is the
        // insert time, so records are bucketed by when they were saved.
        if (listenedMillis <= 0L && playCountIncrement <= 0) return
        dao.insertPlaybackRecord(
            PlaybackRecordEntity(
                workId = workId,
                trackId = trackId,
                playedAt = System.currentTimeMillis(),
                listenedMillis = listenedMillis,
                playCountIncrement = playCountIncrement
            )
        )
    }
}
