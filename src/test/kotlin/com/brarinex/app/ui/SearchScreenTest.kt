/*
 * Seeds a work with one track, an SRT subtitle, a note, a tag on the work and a favorite, each
 * containing 月光, then renders SearchScreen with callbacks that append to opened, so tests can see
 * what each hit opens. The screen is composed only after the theme flow emits a value, since
 * collection starts at null. Tests type into the first text field and wait for result text,
 * covering navigation from hits, the blank and no-match hints, the settings panel's stored
 * priority order and blocked types, and the repository's ordering called directly.
 */
package com.brarinex.app.ui

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import com.brarinex.app.DramApplication
import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.data.db.FavoriteEntity
import com.brarinex.app.data.db.NoteEntity
import com.brarinex.app.data.db.TrackEntity
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.data.repository.SearchPriority
import com.brarinex.app.model.TargetType
import com.brarinex.app.ui.screens.SearchScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class SearchScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Taken from the application, so seeding, the screen and the assertions share one database and
     * theme store.
     */
    private val container = ApplicationProvider.getApplicationContext<DramApplication>().container
    private val opened = mutableListOf<String>()
    private var workId = 0L
    private var trackId = 0L
    private var tagId = 0L

    @Before fun seed(): Unit = runBlocking {
        val dao = container.db.dramaDao()
        workId = dao.upsertWork(DramaWorkEntity(title = "月光物语"))
        trackId = dao.upsertTrack(TrackEntity(workId = workId, title = "ep01", audioUri = "a"))
        // The single cue starts at 1.5 s, which reappears as 1500 in the play callback.
        container.dramaRepository.saveSubtitle(trackId, "ep01.srt", "1\n00:00:01,500 --> 00:00:02,000\n今晚的月光很美\n")
        val lib = container.libraryRepository
        lib.addNote(NoteEntity(targetType = "Work", targetId = workId, workId = workId, content = "月光下的告白"))
        tagId = lib.addTag("月光系")
        lib.tagTarget(tagId, TargetType.Work, workId)
        lib.addFavorite(FavoriteEntity(type = "Work", workId = workId, title = "收藏夹条目", content = "月光的收藏"))
    }

    private fun show() = compose.setContent {
        val applied by remember { container.themeRepository.observeAppliedTheme() }.collectAsState(null)
        applied?.let {
            // Each callback records a string naming its kind and arguments, in call order.
            SearchScreen(container, it, {}, { id -> opened += "work $id" }, { w, t, s -> opened += "play $w $t $s" }, { id -> opened += "tag $id" })
        }
    }

    private fun waitText(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The first node with a set-text action is the search field.
     */
    private fun type(text: String) = compose.onAllNodes(hasSetTextAction())[0].performTextInput(text)

    /**
     * Hits are clicked in a fixed order; work, favorite and note hits open the work, the tag hit
     * opens the tag, and the subtitle hit plays its track from the cue start.
     */
    @Test fun findsTitleSubtitleNoteAndOpensEach() {
        show(); waitText("搜索")
        type("月光")
        waitText("今晚的月光很美")
        for (hit in listOf("月光物语", "月光的收藏", "# 月光系", "月光下的告白", "今晚的月光很美")) compose.onNodeWithText(hit).performClick()
        assertEquals(listOf("work $workId", "work $workId", "tag $tagId", "work $workId", "play $workId $trackId 1500"), opened)
    }

    @Test fun blankAndUnmatchedQueriesShowHints() {
        show(); waitText("输入关键词，搜索作品、音轨、标签、感想、字幕…")
        type("星空")
        waitText("没有找到与「星空」相关的内容")
    }

    /**
     * After 上移字幕 and 搜索作品, Work must be the only blocked type yet keep its place in the stored
     * order, and the 作品 · 1 section must leave the results.
     */
    @Test fun panelReordersAndBlocksTypes() {
        show(); waitText("搜索")
        type("月光"); waitText("字幕 · 1")
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("搜索设置").performClick()
        compose.onNodeWithContentDescription("上移字幕").performClick()
        compose.onNodeWithContentDescription("搜索作品").performClick()
        compose.waitUntil(20_000) { runBlocking { container.themeRepository.observeCurrentTheme().first() }.searchBlockedTypes == listOf("Work") }
        val cfg = runBlocking { container.themeRepository.observeCurrentTheme().first() }
        assertEquals(listOf("Work", "Favorite", "Tag", "Note", "Subtitle", "Track", "Attachment"), cfg.searchPriorityOrder)
        compose.waitUntil(20_000) { compose.onAllNodesWithText("作品 · 1").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * The spaces around the query do not stop matches; Subtitle and Note lead as given, the
     * remaining hits follow as Work then Favorite, and the blocked Tag hit is left out.
     */
    @Test fun repositoryOrdersByPriorityAndLeavesBlockedOut() = runBlocking {
        val order = listOf(SearchPriority.Subtitle, SearchPriority.Note)
        val types = container.searchRepository.search(" 月光 ", order, listOf(SearchPriority.Tag)).map { it.priorityType }
        assertEquals(listOf("Subtitle", "Note", "Work", "Favorite"), types)
    }
}
