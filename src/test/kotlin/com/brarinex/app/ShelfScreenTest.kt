/*
 * Robolectric Compose tests that drive the shelf screen of the main activity end to end: importing
 * folders and files, switching views, sorting, filtering, drag reordering, free-layout positions,
 * merging, deleting and category management. Helpers read state straight from the DAO with
 * runBlocking and poll the UI through until, which keeps retrying while nodes are still missing.
 * Import flows click through the menu, which starts a document picker for a result; answer then
 * hands a RESULT_OK intent back through the Robolectric activity shadow. The local documents
 * provider is installed before each test so that the URIs it builds resolve.
 */
package com.brarinex.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.Dp
import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.data.db.TrackEntity
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.stubs.LocalDocumentsProvider
import com.brarinex.app.ui.screens.ShelfView
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShelfScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, not a stored value, so the container is read from the activity that the compose
     * rule has already launched.
     */
    private val container get() = (compose.activity.application as DramApplication).container
    private val dao get() = container.dramaRepository.dramaDao

    /**
     * Runs before every test, so the provider exists before any picker result points at it.
     */
    @Before fun install() = LocalDocumentsProvider.install(compose.activity)

    private fun works() = runBlocking { dao.getAllWorks() }
    /**
     * Ordering by sortOrder gives the shelf's custom order, as persisted.
     */
    private fun titles() = works().sortedBy { it.sortOrder }.map { it.title }
    private fun tracksOf(title: String) = runBlocking { dao.getTracksForWork(works().first { it.title == title }.id) }.size
    /**
     * runCatching turns a missing node or a failed DAO read into false, so polling continues until
     * the 20 second timeout instead of failing on the first attempt.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(20_000) { runCatching(check).getOrDefault(false) }
    /**
     * Only checks that a node with the text exists in the tree, not that it is on screen.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    // the unmerged text itself: a card's centre is its play button
    private fun node(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true)[0]
    private fun tap(text: String) = node(text).performClick()
    private fun top(text: String): Dp = compose.onNodeWithText(text).getUnclippedBoundsInRoot().top
    private fun theme(edit: (SerializableThemeConfig) -> SerializableThemeConfig) =
        runBlocking { container.themeRepository.updateCurrentTheme(edit) }

    /**
     * Each work gets one file track, and sortOrder and addedAt both equal its argument index.
     * Custom order therefore follows the arguments, and time order reverses them. The function
     * returns the new work ids only after every title is visible.
     */
    private fun seed(vararg titles: String, category: Long? = null): List<Long> = runBlocking {
        titles.mapIndexed { i, t ->
            dao.upsertWork(DramaWorkEntity(title = t, sortOrder = i, addedAt = i.toLong(), categoryId = category)).also {
                dao.upsertTrack(TrackEntity(workId = it, title = "$t-1", audioUri = "file:///$t.wav"))
            }
        }.also { until { titles.all { shows(it) } } }
    }

    /**
     * The file is 64 zero bytes and is only used as an existing file to pick. mkdirs allows nested
     * names such as "广播剧/ep01.wav".
     */
    private fun wav(name: String) = File(tmp.root, name).apply { parentFile.mkdirs(); writeBytes(ByteArray(64)) }

    /** Answers the picker the shelf just opened. */
    private fun answer(data: Uri, more: List<Uri> = emptyList()) {
        val activity = compose.activity
        // Takes the intent the shelf launched for a result, so this must be called only after the
        // picker has been opened.
        val started = shadowOf(activity).nextStartedActivityForResult
        val result = Intent().setData(data)
        // For multiple picks, the first URI goes in data and also heads the clip data, with the
        // rest appended as items.
        if (more.isNotEmpty()) result.clipData = ClipData.newRawUri(null, data).apply { more.forEach { addItem(ClipData.Item(it)) } }
        // Delivering the result runs the activity's result callback, so it is done on the UI
        // thread.
        compose.runOnUiThread { shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result) }
    }

    private fun pickFiles(vararg names: String) {
        compose.onNodeWithContentDescription("导入").performClick()
        tap("导入音频文件")
        val uris = names.map { LocalDocumentsProvider.documentUri(wav(it)) }
        answer(uris.first(), uris.drop(1))
        // Waits for the dialog that states how many audio files were picked before the caller
        // chooses an option.
        until { shows("导入 ${names.size} 个音频") }
    }

    @Test fun importsAFolderAsAWork() {
        wav("广播剧/ep01.wav"); wav("广播剧/ep02.wav")
        compose.onNodeWithContentDescription("导入").performClick()
        tap("导入文件夹")
        answer(LocalDocumentsProvider.treeUri(File(tmp.root, "广播剧")))
        // The import finishes asynchronously, so the test polls until the folder work exists with
        // one track per wav file.
        until { shows("广播剧") && tracksOf("广播剧") == 2 }
    }

    @Test fun importsFilesOneWorkEachThenIntoADefaultNamedFolder() {
        pickFiles("雨夜.wav", "星河.wav")
        tap("每个文件一部作品")
        until { shows("雨夜") && shows("星河") }
        pickFiles("白昼.wav", "黄昏.wav")
        // With the name left blank, the grouped work takes the default folder name 新建文件夹.
        tap("放进一个文件夹") // the name field left blank
        until { shows("新建文件夹") && tracksOf("新建文件夹") == 2 }
        // New works are appended after the existing ones in custom order, in the order they were
        // imported.
        assertEquals(listOf("雨夜", "星河", "新建文件夹"), titles())
    }

    @Test fun showsEachViewAndSortsByNameAndTime() {
        seed("乙剧", "丙剧", "甲剧")
        // Every ShelfView is applied through its stored string, and all three titles must render
        // in each.
        for (view in ShelfView.entries) {
            theme { it.copy(shelfView = view.storage) }
            until { shows("乙剧") && shows("丙剧") && shows("甲剧") }
        }
        theme { it.copy(shelfView = ShelfView.List.storage) }
        tap("名称")
        // Name order 丙, 甲, 乙 matches the expected order in ShelfRulesTest.
        until { top("丙剧") < top("甲剧") && top("甲剧") < top("乙剧") }
        tap("加入时间")
        // Newest first: seed gave 甲剧 addedAt 2, 丙剧 1 and 乙剧 0.
        until { top("甲剧") < top("丙剧") && top("丙剧") < top("乙剧") }
        tap("自定义")
        // Custom order returns to the seeding order.
        until { top("乙剧") < top("丙剧") && top("丙剧") < top("甲剧") }
    }

    @Test fun filtersByCategoryAndUncategorised() {
        // The returned category id is what seed stores on the work.
        val cat = runBlocking { container.dramaRepository.addCategory("古风") }
        seed("有分类", category = cat)
        seed("没分类")
        tap("古风")
        until { shows("有分类") && !shows("没分类") }
        // 未分类 shows only works whose category is null.
        tap("未分类")
        until { !shows("有分类") && shows("没分类") }
        tap("全部")
        until { shows("有分类") && shows("没分类") }
    }

    @Test fun dragReordersInCustomOrder() {
        seed("甲剧", "乙剧", "丙剧")
        val width = compose.onRoot().fetchSemanticsNode().size.width
        // A slow horizontal drag of a third of the screen width moves the first card past its
        // neighbour, so 甲剧 and 乙剧 swap.
        compose.onNodeWithText("甲剧").performTouchInput { swipe(center, center + Offset(width / 3f, 0f), 800) }
        until { titles() == listOf("乙剧", "甲剧", "丙剧") }
    }

    @Test fun movesACardInTheFreeLayoutAndKeepsItAfterRestart() {
        theme { it.copy(shelfView = ShelfView.Shuffle.storage) }
        seed("漂流")
        val before = compose.onNodeWithText("漂流").getUnclippedBoundsInRoot()
        compose.onNodeWithText("漂流").performTouchInput { swipe(center, center + Offset(120f, 300f), 800) }
        // The free layout persists the drop position on the work row. Once shelfY is positive, the
        // move has been saved.
        until { works().single().shelfY > 0f }
        val moved = compose.onNodeWithText("漂流").getUnclippedBoundsInRoot()
        // Recreating the activity forces the position to be read back from storage.
        compose.activityRule.scenario.recreate()
        until {
            val now = compose.onNodeWithText("漂流").getUnclippedBoundsInRoot()
            // After the restart, the card must be within 2 dp of where it was dropped and still
            // more than 50 dp below its start, matching the 300 px downward drag.
            abs((now.left - moved.left).value) < 2f && abs((now.top - moved.top).value) < 2f && (now.top - before.top).value > 50f
        }
    }

    @Test fun mergesTwoSelectedWorksIntoANamedFolder() {
        seed("甲剧", "乙剧")
        // A long press opens the card's menu, which offers multi-select.
        node("甲剧").performTouchInput { longClick() }
        tap("多选")
        // In multi-select mode, tapping a card adds it to the selection instead of playing it.
        tap("乙剧")
        tap("合并为文件夹")
        compose.onNodeWithText("文件夹名称").performTextInput("合集")
        tap("合并")
        // The two selected works are replaced by a single work with the entered name.
        until { titles() == listOf("合集") }
        // The merged work holds both seeded tracks, one from each source work.
        assertEquals(2, runBlocking { dao.getTracksForWork(works().single().id) }.size)
    }

    @Test fun deletesAWorkFromItsMenu() {
        seed("旧作")
        node("旧作").performTouchInput { longClick() }
        tap("删除作品")
        // The work must be gone from both the database and the screen.
        until { works().isEmpty() && !shows("旧作") }
    }

    @Test fun createsAndDeletesACategory() {
        compose.onNodeWithContentDescription("更多").performClick()
        tap("分类管理")
        compose.onNodeWithText("新分类").performTextInput("悬疑")
        tap("添加")
        // A category row shows its name with its work count, 0 for a new category.
        until { runBlocking { dao.getCategories() }.map { it.name } == listOf("悬疑") && shows("悬疑 · 0 部") }
        tap("悬疑 · 0 部")
        tap("删除所选")
        until { runBlocking { dao.getCategories() }.isEmpty() }
    }
}
