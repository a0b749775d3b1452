package com.brarinex.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.brarinex.app.DramApplication
import com.brarinex.app.MainActivity
import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.data.db.TrackEntity
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.model.TargetType
import com.brarinex.app.stubs.LocalDocumentsProvider
import com.brarinex.app.stubs.LocalTranscriptionServer
import com.brarinex.app.subtitle.speechWav
import com.brarinex.app.ui.screens.WorkDetailScreen
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1000dp")
class WorkDetailScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val container get() = (compose.activity.application as DramApplication).container
    private val dao get() = container.dramaRepository.dramaDao
    private val library get() = container.libraryRepository
    private var workId = 0L
    private lateinit var ids: List<Long>
    private val played = mutableListOf<Long>()
    private var backs = 0

    @Before fun show() = runBlocking {
        workId = dao.upsertWork(DramaWorkEntity(title = "作品A"))
        ids = listOf("一", "二", "三").mapIndexed { i, t ->
            dao.upsertTrack(TrackEntity(workId = workId, title = t, audioUri = "file:///$i.wav", sortOrder = i))
        }
        compose.runOnUiThread {
            compose.activity.setContent {
                WorkDetailScreen(workId, container, AppliedTheme(SerializableThemeConfig(name = "t")), { played += it }, { backs++ })
            }
        }
        compose.waitUntil(20_000) { has("三") }
    }

    private fun has(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    private fun tap(vararg texts: String) = texts.forEach {
        compose.waitUntil(20_000) { has(it) }
        compose.onAllNodes(hasText(it) or hasContentDescription(it)).onFirst().performClick()
    }
    private fun type(label: String, text: String) =
        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst().performTextReplacement(text)
    private fun waitFor(check: suspend () -> Boolean) = compose.waitUntil(20_000) { runBlocking { check() } }
    private fun work() = runBlocking { dao.getWork(workId) }

    /** Answers the picker the screen just opened with [file] through the local documents provider. */
    private fun pick(file: File) {
        LocalDocumentsProvider.install(compose.activity)
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        compose.runOnUiThread {
            shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(LocalDocumentsProvider.documentUri(file)))
        }
    }

    @Test fun tapPlaysAndTheChosenTracksGoToTheQueueInListOrder() {
        tap("二")
        assertEquals(listOf(ids[1]), played)
        compose.onAllNodes(hasText("三")).onFirst().performTouchInput { longClick() }
        tap("一", "二", "二")
        assertEquals(true, has("已选 2 首"))
        tap("加入队列")
        waitFor { dao.getQueue().map { it.trackId } == listOf(ids[0], ids[2]) }
        // Deselecting the last chosen track leaves selection mode; taps play again.
        compose.onAllNodes(hasText("一")).onFirst().performTouchInput { longClick() }
        tap("一", "一")
        assertEquals(listOf(ids[1], ids[0]), played)
    }

    @Test fun infoAndCoverAreSavedTrimmedAndAnEmptyTitleIsStoredEmpty() {
        val png = File.createTempFile("cover", ".png").apply {
            writeBytes(java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="))
        }
        tap("编辑", "作品信息")
        type("作品名称", "  ")
        type("CV", " 小明 ")
        tap("选择封面")
        pick(png)
        // Robolectric's legacy graphics cannot decode the preview, so the original is taken.
        tap("使用原图")
        compose.waitUntil(20_000) { has("清除封面") }
        tap("保存")
        waitFor { dao.getWork(workId)?.cv == "小明" }
        assertEquals("", work()!!.title)
        assertEquals(true, File(work()!!.coverUri!!).exists())
    }

    @Test fun favoriteGoesIntoAFolderMovesAndReturnsToRoot() {
        val (f1, f2) = runBlocking { listOf(library.addFavoriteFolder("夹一"), library.addFavoriteFolder("夹二")) }
        suspend fun folder() = library.observeFavorites().first().singleOrNull { it.type == "Work" && it.workId == workId }?.folderId
        tap("编辑", "收藏", "夹一", "加入收藏")
        waitFor { folder() == f1 }
        tap("收藏")
        compose.waitUntil(20_000) { has("取消收藏") }
        tap("夹二")
        waitFor { folder() == f2 }
        tap("未分类")
        waitFor { library.observeFavorites().first().single().folderId == null }
    }

    @Test fun aNewCategoryIsSelectedAndSavedWithTheShape() {
        tap("编辑", "分类")
        type("新分类", "广播剧")
        tap("添加")
        compose.waitUntil(20_000) { has("广播剧") }
        tap("保存", "书架形状", "圆形", "保存")
        waitFor { dao.getWork(workId)?.shelfShape == "Circle" }
        assertEquals(runBlocking { dao.getCategories() }.single { it.name == "广播剧" }.id, work()!!.categoryId)
    }

    @Test fun tagSaveRemovesAddsAndCreates() {
        runBlocking {
            library.tagTarget(library.addTag("旧"), TargetType.Work, workId)
            library.addTag("有")
        }
        tap("标签", "旧", "有")
        type("新标签", "新")
        tap("添加", "保存")
        waitFor { library.observeTagsForWorkTarget(workId).first().map { it.name }.toSet() == setOf("有", "新") }
    }

    @Test fun aRatedNoteIsWrittenOnTheWork() {
        tap("编辑", "写感想", "4 星")
        type("心得", " 好听 ")
        tap("保存")
        waitFor { library.observeNotesForWork(workId).first().isNotEmpty() }
        val note = runBlocking { library.observeNotesForWork(workId).first() }.single()
        assertEquals(listOf("Work", "好听", 4), listOf(note.targetType, note.content, note.rating))
    }

    @Test fun aTrackIsEditedThenDeleted() {
        tap("更多")
        type("标题", " ")
        type("CV", "阿B")
        tap("保存")
        // A blank title keeps the old one.
        waitFor { dao.getTrack(ids[0])?.cv == "阿B" }
        assertEquals("一", runBlocking { dao.getTrack(ids[0]) }!!.title)
        tap("更多", "删除音轨")
        waitFor { dao.getTracksForWork(workId).map { it.id } == ids.drop(1) }
    }

    @Test fun aSubtitleIsImportedForTheTrack() {
        val srt = File.createTempFile("ep01", ".srt").apply { writeText("1\n00:00:01,000 --> 00:00:02,000\n你好\n\n2\n00:00:03,000 --> 00:00:04,000\n再见\n") }
        tap("更多", "导入字幕")
        pick(srt)
        waitFor { container.dramaRepository.subtitleDao.getSubtitles(ids[0]).map { it.text } == listOf("你好", "再见") }
    }

    @Test fun aTracksSpeechIsRecognizedAsItsSubtitles() = LocalTranscriptionServer("sk-1").use { server ->
        val audio = Uri.fromFile(speechWav(File.createTempFile("ep01", ".wav"))).toString()
        runBlocking { dao.upsertTrack(dao.getTrack(ids[0])!!.copy(audioUri = audio)) }
        tap("更多", "识别字幕")
        compose.waitUntil(20_000) { has("识别失败：", substring = true) }
        runBlocking { container.aiSettingsRepository.setTranscription(server.url, "sk-1", "whisper-1", "", "", "Api") }
        tap("更多", "识别字幕")
        compose.waitUntil(20_000) { has("已为「一」识别 2 行字幕") }
        assertEquals(listOf("voice 1", "voice 2"), runBlocking { container.dramaRepository.subtitleDao.getSubtitles(ids[0]).map { it.text } })
    }

    @Test fun deletingTheWorkRemovesItAndLeavesTheScreen() {
        tap("编辑", "删除作品", "删除")
        waitFor { dao.getWork(workId) == null }
        compose.waitUntil(20_000) { backs == 1 }
        assertEquals(emptyList<TrackEntity>(), runBlocking { dao.getTracksForWork(workId) })
    }
}
