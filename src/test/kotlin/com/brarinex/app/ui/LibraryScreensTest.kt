/*
 * Tests the favorites, tags and notes screens in Compose against the app container's repositories.
 * seed() stores one work, one track and one subtitle line at 3200 ms before each test, and the
 * tests build favorites, tags and notes on them. The navigation callbacks only append strings to
 * opened, so a test checks where each tap would go by comparing that list. Database effects are
 * checked by polling repository flows with waitFor rather than asserting right after a tap. The
 * last tests call the sorting and selection helpers directly.
 */
package com.brarinex.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.brarinex.app.DramApplication
import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.data.db.FavoriteEntity
import com.brarinex.app.data.db.NoteEntity
import com.brarinex.app.data.db.SubtitleLineEntity
import com.brarinex.app.data.db.TrackEntity
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.data.repository.ResolvedTarget
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.model.TargetType
import com.brarinex.app.ui.screens.FavoritesScreen
import com.brarinex.app.ui.screens.NoteSelectionStart
import com.brarinex.app.ui.screens.NoteSelectionToggle
import com.brarinex.app.ui.screens.NoteSort
import com.brarinex.app.ui.screens.NotesScreen
import com.brarinex.app.ui.screens.TagDetailScreen
import com.brarinex.app.ui.screens.TagsScreen
import com.brarinex.app.ui.screens.openResolvedTarget
import com.brarinex.app.ui.screens.sortNotes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h820dp")
class LibraryScreensTest {
    @get:Rule val compose = createComposeRule()
    private val container = ApplicationProvider.getApplicationContext<DramApplication>().container
    private val library = container.libraryRepository
    private val theme = AppliedTheme(SerializableThemeConfig(name = "t"))
    private val opened = mutableListOf<String>()
    /**
     * Records the work, track and start time a tap would open in the player.
     */
    private val toPlayer = { w: Long, t: Long, s: Long -> opened += "player $w $t $s"; Unit }
    private val toWork = { w: Long -> opened += "work $w"; Unit }
    /**
     * Filled by seed() before each test.
     */
    private var work = 0L
    private var track = 0L
    private var line = 0L

    @Before fun seed() = runBlocking {
        work = container.db.dramaDao().upsertWork(DramaWorkEntity(title = "春日物语"))
        track = container.db.dramaDao().upsertTrack(TrackEntity(workId = work, title = "ep01", audioUri = "file:///ep01.wav"))
        container.db.subtitleDao().insertAll(listOf(SubtitleLineEntity(trackId = track, lineIndex = 0, text = "樱花开了", startMillis = 3200)))
        // The line's id is read back from the repository flow; single() requires it to be the
        // track's only line.
        line = container.dramaRepository.observeSubtitles(track).first().single().id
    }

    /**
     * Each poll runs the suspend check inside runBlocking, for up to 20 s.
     */
    private fun waitFor(check: suspend () -> Boolean) = compose.waitUntil(20_000) { runBlocking { check() } }
    private fun waitForText(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Uses the unmerged tree so an icon button's own content description is found.
     */
    private fun menu(description: String) = compose.onNodeWithContentDescription(description, useUnmergedTree = true).performClick()
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * The node's top edge in the root, used to compare the on-screen order of notes.
     */
    private fun top(text: String) = compose.onNodeWithText(text).getUnclippedBoundsInRoot().top

    private suspend fun favorites() = library.observeFavorites().first()

    /**
     * Stores a work favorite and a track favorite outside any folder and a subtitle favorite
     * inside a new folder, and returns that folder's id.
     */
    private fun seedFavorites(): Long = runBlocking {
        library.addFavorite(FavoriteEntity(type = "Work", workId = work, title = "春日物语"))
        library.addFavorite(FavoriteEntity(type = "Track", workId = work, trackId = track, title = "ep01"))
        val folder = library.addFavoriteFolder("名场面")
        library.addFavorite(FavoriteEntity(type = "Subtitle", workId = work, trackId = track, subtitleLineId = line, title = "ep01", content = "樱花开了", startMillis = 3200, folderId = folder))
        folder
    }

    @Test fun favoritesOpenEachKindAtItsStart() {
        seedFavorites()
        compose.setContent { FavoritesScreen(container, theme, toPlayer, toWork) }
        waitForText("春日物语")
        // The folder has to be opened before its subtitle favorite is shown.
        click("春日物语"); click("ep01"); click("名场面")
        waitForText("樱花开了"); click("樱花开了")
        // A work opens the work, a track opens the player at 0, and a subtitle opens it at the
        // line's 3200 ms.
        assertEquals(listOf("work $work", "player $work $track 0", "player $work $track 3200"), opened)
    }

    @Test fun favoriteMovesToAFolderAndBack() {
        val folder = seedFavorites()
        compose.setContent { FavoritesScreen(container, theme, toPlayer, toWork) }
        waitForText("春日物语")
        // The move menu lists folders by name in 「」; the work favorite must end up with the
        // folder's id.
        menu("管理 春日物语"); click("移动到"); click("「名场面」")
        waitFor { favorites().single { it.type == "Work" }.folderId == folder }
        // Once moved, the work favorite is only listed inside the folder.
        click("名场面"); waitForText("春日物语")
        // The 「未分类」 entry moves it back out, which leaves folderId null.
        menu("管理 春日物语"); click("移动到"); click("「未分类」")
        waitFor { favorites().single { it.type == "Work" }.folderId == null }
    }

    @Test fun favoriteIsDeleted() {
        seedFavorites()
        compose.setContent { FavoritesScreen(container, theme, toPlayer, toWork) }
        waitForText("春日物语")
        menu("管理 春日物语"); click("删除")
        waitFor { favorites().none { it.type == "Work" } }
        // Only the track and subtitle favorites remain.
        assertEquals(2, runBlocking { favorites() }.size)
    }

    @Test fun tagOpensItsDetailAndEachAssignment() {
        val tag = runBlocking {
            // Zips TargetType.entries with work, track and line in that order, so the enum must
            // list Work, Track and Subtitle in that order, or targets get the wrong ids.
            library.addTag("治愈").also { id -> TargetType.entries.zip(listOf(work, track, line)).forEach { (type, target) -> library.tagTarget(id, type, target) } }
        }
        // open picks the screen: a tag tap sets it, and back clears it.
        var open by mutableStateOf<Long?>(null)
        compose.setContent {
            open?.let { TagDetailScreen(it, library, theme, toPlayer, toWork, onBack = { open = null }) }
                ?: TagsScreen(container, theme) { open = it }
        }
        // The tag row counts its three assignments.
        waitForText("3 项"); click("# 治愈")
        assertEquals(tag, open)
        waitForText("樱花开了")
        click("樱花开了"); click("ep01"); click("春日物语")
        // Each assignment opens as a favorite of the same kind would: the line at 3200, the track
        // at 0, the work as a work.
        assertEquals(listOf("player $work $track 3200", "player $work $track 0", "work $work"), opened)
        compose.onNodeWithContentDescription("返回").performClick()
        waitForText("3 项")
    }

    @Test fun resolvedTargetsOfEachType() = runBlocking {
        // The fields are title, kind label, work, track and start: a work has no track or start, a
        // track starts at 0, and a line starts at 3200.
        assertEquals(ResolvedTarget("春日物语", "作品", work, null, null), library.resolveTarget("Work", work))
        assertEquals(ResolvedTarget("ep01", "音轨", work, track, 0L), library.resolveTarget("Track", track))
        assertEquals(ResolvedTarget("樱花开了", "字幕", work, track, 3200L), library.resolveTarget("Subtitle", line))
        // A line that is gone resolves to no work: opening it does nothing.
        openResolvedTarget(library.resolveTarget("Subtitle", 99), toPlayer, toWork)
        assertTrue(opened.isEmpty())
    }

    /**
     * Three notes spaced 1 s apart, the track note newest; ratings are 5, 3 and none. The screen's
     * open callback records work and track only.
     */
    private fun seedNotes() = runBlocking {
        val now = System.currentTimeMillis()
        library.addNote(NoteEntity(targetType = "Work", targetId = work, workId = work, content = "整部都很好听", rating = 5, updatedAt = now - 3000))
        library.addNote(NoteEntity(targetType = "Subtitle", targetId = line, workId = work, trackId = track, content = "开场这句很戳", rating = 3, updatedAt = now - 2000))
        library.addNote(NoteEntity(targetType = "Track", targetId = track, workId = work, trackId = track, content = "第二集一般", updatedAt = now - 1000))
        compose.setContent { NotesScreen(container, theme) { w, t -> opened += "player $w $t" } }
        waitForText("整部都很好听")
    }

    private fun newCollection(name: String) {
        // The first "更多" node is the screen's overflow menu; an empty name skips typing, leaving
        // the field blank.
        compose.onAllNodesWithContentDescription("更多").onFirst().performClick(); click("新建合集")
        if (name.isNotEmpty()) compose.onNodeWithText("合集名称").performTextInput(name)
        click("确定")
    }

    @Test fun collectionCreateAddRenameRemoveDelete() {
        seedNotes()
        newCollection("心动台词")
        waitForText("还没有感想") // the new collection is selected, and empty
        click("全部")
        // A long press starts selection, the tap on the second note adds it, and the label then
        // counts 2.
        compose.onNodeWithText("开场这句很戳").performTouchInput { longClick() }
        click("整部都很好听")
        waitForText("已选 2 条"); click("加入合集"); click("「心动台词」")
        // Both selected notes are assigned to the collection.
        waitFor { library.observeNoteCollectionAssignments().first().size == 2 }
        click("心动台词")
        compose.onAllNodesWithContentDescription("更多").onFirst().performClick(); click("重命名合集")
        compose.onNodeWithText("合集名称").performTextReplacement("喜欢的台词")
        click("确定")
        waitFor { library.observeNoteCollections().first().single().name == "喜欢的台词" }
        // Removes one note from the collection, leaving one assignment.
        menu("管理 开场这句很戳"); click("移出合集")
        waitFor { library.observeNoteCollectionAssignments().first().map { it.noteId }.size == 1 }
        // The second "删除" confirms the deletion in the dialog.
        compose.onAllNodesWithContentDescription("更多").onFirst().performClick(); click("删除合集"); click("删除")
        waitFor { library.observeNoteCollections().first().isEmpty() }
    }

    @Config(qualifiers = "w400dp-h820dp-hdpi")
    @Test fun collectionWithAnEmptyNameIsCalledNewCollection() {
        seedNotes()
        newCollection("")
        // An empty name is stored as the default "新建合集".
        waitFor { library.observeNoteCollections().first().map { it.name } == listOf("新建合集") }
    }

    @Test fun noteRatingIsEditedAndNotesSortEachWay() {
        seedNotes()
        // Gives the unrated track note 4 stars through the edit dialog.
        menu("管理 第二集一般"); click("编辑"); compose.onNodeWithContentDescription("4 星").performClick(); click("保存")
        waitFor { library.observeNotesByTime().first().first().rating == 4 }
        waitForText("★★★★☆")
        click("按评分")
        compose.waitForIdle()
        // By rating: 5, then 4, then 3.
        assertTrue(top("整部都很好听") < top("第二集一般") && top("第二集一般") < top("开场这句很戳"))
        click("按时间")
        compose.waitForIdle()
        // By time, newest first: track note, then subtitle note, then work note.
        assertTrue(top("第二集一般") < top("开场这句很戳") && top("开场这句很戳") < top("整部都很好听"))
        // Tapping a note opens its track; a note on the whole work opens the work's first track.
        click("整部都很好听")
        // The work note opens its only track, with no start time.
        assertEquals(listOf("player $work $track"), opened)
    }

    @Test fun noteSortingRules() {
        // Only the id, workId, rating and the last argument (the time sorted on) vary between
        // these notes.
        fun n(id: Long, workId: Long?, rating: Int?, at: Long) = NoteEntity(id, "Work", 0, workId, null, "n$id", rating, 0, at)
        val notes = listOf(n(1, 2, 4, 10), n(2, null, null, 30), n(3, 1, 3, 20), n(4, 2, 5, 40))
        // Newest first: times 40, 30, 20, 10.
        assertEquals(listOf(4L, 2, 3, 1), sortNotes(notes, NoteSort.Time).map { it.id })
        // Work 1's note comes before work 2's, and the note with no work comes last.
        assertEquals(listOf(3L, 4, 1, 2), sortNotes(notes, NoteSort.Work).map { it.id })
        // Highest rating first, and the unrated note comes last.
        assertEquals(listOf(4L, 1, 3, 2), sortNotes(notes, NoteSort.Rating).map { it.id })
    }

    @Test fun selectionStartsOnceAndTogglesEachTap() {
        val note = NoteEntity(7, "Work", 0, content = "x")
        val selecting = mutableStateOf(false)
        val ids = mutableStateOf(listOf<Long>())
        // A second start neither duplicates the id nor leaves selection mode.
        NoteSelectionStart(note, selecting, ids)(); NoteSelectionStart(note, selecting, ids)()
        assertEquals(true to listOf(7L), selecting.value to ids.value)
        // Each toggle removes the id if present, otherwise adds it.
        NoteSelectionToggle(note, ids)()
        assertEquals(emptyList<Long>(), ids.value)
        NoteSelectionToggle(note, ids)()
        assertEquals(listOf(7L), ids.value)
    }
}
