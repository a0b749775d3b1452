/*
 * Tests how playback records are grouped into day, week, month and year buckets, and how listening
 * time is ranked per track and per work. at returns the epoch millis of local midnight on a date
 * plus an offset, so an offset of -1 is the last millisecond of the previous day. rec sets workId
 * to trackId / 10, which puts tracks 11, 12 and 13 all in work 1.
 */
package com.brarinex.app.data

import androidx.test.core.app.ApplicationProvider
import com.brarinex.app.data.db.PlaybackRecordEntity
import com.brarinex.app.data.repository.StatsRange
import com.brarinex.app.data.repository.toStats
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsRulesTest {
    private val container = AppContainer(ApplicationProvider.getApplicationContext())
    private val stats = container.statsRepository
    private val zone = ZoneId.systemDefault()
    private fun at(date: LocalDate, offset: Long = 0) = date.atStartOfDay(zone).toInstant().toEpochMilli() + offset
    private fun rec(trackId: Long, playedAt: Long, ms: Long) =
        PlaybackRecordEntity(workId = trackId / 10, trackId = trackId, playedAt = playedAt, listenedMillis = ms)

    @After fun close() = container.db.close()

    @Test fun midnightBelongsToTheLaterBucketAndWeeksStartOnMonday() {
        val today = LocalDate.now(zone)
        val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val days = stats.bucketize(listOf(rec(1, at(today), 5), rec(1, at(today, -1), 7)), StatsRange.Day)
        // The record exactly at midnight goes to today's bucket (5), and the one a millisecond
        // earlier goes to yesterday's (7).
        assertEquals(listOf(7L, 5L), days.takeLast(2).map { it.listenedMillis })
        // Day labels are month/day without zero padding.
        assertEquals("${today.monthValue}/${today.dayOfMonth}", days.last().label)
        val weeks = stats.bucketize(listOf(rec(1, at(monday), 11), rec(1, at(monday, -1), 13)), StatsRange.Week)
        // Monday midnight opens the current week, and a millisecond earlier belongs to the
        // previous week.
        assertEquals(listOf(13L, 11L), weeks.takeLast(2).map { it.listenedMillis })
        assertEquals("${monday.monthValue}/${monday.dayOfMonth}", weeks.last().label)
        val years = stats.bucketize(listOf(rec(1, at(today.withDayOfYear(1)), 3), rec(1, at(today.withDayOfYear(1), -1), 4)), StatsRange.Year)
        // The year range has five buckets, oldest first. January 1 midnight counts for this year
        // and the millisecond before it for last year.
        assertEquals(listOf(0L, 0L, 0L, 4L, 3L), years.map { it.listenedMillis })
        // The month range always has 12 buckets, even with no records.
        assertEquals(12, stats.bucketize(emptyList(), StatsRange.Month).size)
    }

    @Test fun rankingSumsPerTrackHighestFirstAndDropsSilentTracks() = runBlocking {
        val dao = container.db.statsDao()
        listOf(rec(11, 1, 40), rec(12, 2, 30), rec(12, 3, 30), rec(13, 4, 0)).forEach { dao.insertPlaybackRecord(it) }
        // Track 12 sums to 30+30=60, which ranks it above track 11 at 40. Track 13, with 0 ms, is
        // left out.
        assertEquals(listOf(12L to 60L, 11L to 40L), stats.observeTrackRanking().first())
        // All three tracks map to work 1, so its total is 40+60+0=100.
        assertEquals(listOf(1L to 100L), stats.observeAllRecords().first().toStats().topWorks)
    }
}
