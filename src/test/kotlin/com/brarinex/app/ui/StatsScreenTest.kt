package com.brarinex.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brarinex.app.DramApplication
import com.brarinex.app.MainActivity
import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.data.db.PlaybackRecordEntity
import com.brarinex.app.data.db.TrackEntity
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatsScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val container get() = (compose.activity.application as DramApplication).container
    private val day = 86_400_000L

    private fun play(workId: Long, trackId: Long, ms: Long, daysAgo: Long = 0) = runBlocking {
        container.db.statsDao().insertPlaybackRecord(PlaybackRecordEntity(workId = workId, trackId = trackId,
            playedAt = System.currentTimeMillis() - daysAgo * day, listenedMillis = ms, playCountIncrement = 1))
    }

    private fun waitText(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun chart(): String {
        val node = compose.onNodeWithContentDescription("：", substring = true).fetchSemanticsNode()
        return node.config[SemanticsProperties.ContentDescription].single()
    }

    @Test fun showsTotalsEachRangeAndEachChartStyle() {
        play(1, 1, 60_000); play(1, 2, 30_000); play(1, 1, 120_000, daysAgo = 800)
        compose.onNodeWithText("听剧统计").performClick()
        waitText("1分30秒")
        assertTrue(compose.onAllNodesWithText("累计收听 3分30秒").fetchSemanticsNodes().size == 1)
        assertTrue(chart().startsWith("柱状："))
        assertEquals(7, chart().split("，").size)
        compose.onNodeWithText("周").performClick(); waitText("本周收听")
        compose.waitUntil(20_000) { chart().split("，").size == 8 }
        compose.onNodeWithText("月").performClick(); waitText("本月收听")
        compose.waitUntil(20_000) { chart().split("，").size == 12 }
        compose.onNodeWithText("年").performClick(); waitText("今年收听")
        compose.waitUntil(20_000) { chart().endsWith("${java.time.LocalDate.now().year} 1分30秒") }
        compose.onNodeWithText("折线").performClick(); compose.waitForIdle()
        assertTrue(chart().startsWith("折线："))
        compose.onNodeWithText("时间块").performClick(); compose.waitForIdle()
        assertTrue(chart().startsWith("时间块："))
    }

    @Test fun trackPlayedTwiceRanksFirst() {
        val (a, b) = runBlocking {
            val dao = container.db.dramaDao()
            val work = dao.upsertWork(DramaWorkEntity(title = "W"))
            dao.upsertTrack(TrackEntity(workId = work, title = "ep01", audioUri = "a")) to
                dao.upsertTrack(TrackEntity(workId = work, title = "ep02", audioUri = "b"))
        }
        play(1, b, 40_000); play(1, a, 30_000); play(1, a, 30_000)
        compose.onNodeWithText("听剧统计").performClick()
        waitText("ep02")
        val top = { t: String -> compose.onNodeWithText(t).getUnclippedBoundsInRoot().top }
        assertTrue(top("ep01") < top("ep02"))
        compose.onNodeWithText("1分0秒").fetchSemanticsNode()
    }

    @Test fun uploadsChoosesAndDeletesAvatarAndFrame() {
        val png = File(compose.activity.cacheDir, "a.png").apply {
            writeBytes(Base64PNG)
        }
        compose.onNodeWithText("听剧统计").performClick()
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("统计显示设置").performClick()
        for (label in listOf("上传头像", "上传头像框")) {
            compose.onNodeWithText(label).performClick()
            val shadow = shadowOf(compose.activity)
            val started = shadow.nextStartedActivityForResult
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
            compose.waitUntil(20_000) { runBlocking { container.themeRepository.observeAssets().first().size } == (if (label == "上传头像") 1 else 2) }
        }
        val theme = { runBlocking { container.themeRepository.observeCurrentTheme().first() } }
        compose.waitUntil(20_000) { theme().profileFrameAssetId != null && theme().profileAvatarAssetId != null }
        compose.onNodeWithText("默认").performClick()
        compose.waitUntil(20_000) { theme().profileAvatarAssetId == null }
        compose.onAllNodesWithText("a.png", substring = true).onFirst().performClick()
        compose.waitUntil(20_000) { theme().profileAvatarAssetId != null }
        compose.onAllNodesWithContentDescription("删除素材").onFirst().performClick()
        compose.onNodeWithText("删除").performClick()
        compose.waitUntil(20_000) { theme().profileAvatarAssetId == null }
        val left = runBlocking { container.themeRepository.observeAssets().first() }
        assertEquals(listOf("AvatarFrame"), left.map { it.type })
        assertNull(theme().profileAvatarAssetId)
    }

    private companion object {
        /** A 1×1 PNG. */
        val Base64PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
    }
}
