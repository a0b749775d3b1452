/*
 * Drives the player screen under Robolectric against a work imported from a temp folder with two
 * silent six-second WAV tracks, only the first of which has an .lrc, using a real MediaController
 * bound to PlaybackService. open() imports the work, connects the controller, records the first
 * media item transition into startedAt, composes the screen under a StateRestorationTester and
 * then pauses and seeks so each test starts from a known track and position. until() advances the
 * main looper in 10 ms steps while it polls, so service callbacks and flows make progress. The
 * last three tests call repository and helper functions directly without composing the screen.
 */
package com.brarinex.app.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.documentfile.provider.DocumentFile
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.brarinex.app.DramApplication
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.data.repository.DEFAULT_THEME_NAME
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.data.repository.updateSubtitles
import com.brarinex.app.data.db.SubtitleLineEntity
import com.brarinex.app.subtitle.activeLineAt
import com.brarinex.app.playback.PlaybackService
import com.brarinex.app.ui.screens.PlayerScreen
import com.brarinex.app.ui.screens.PlayerSettingsSection
import com.brarinex.app.ui.screens.normalizePlaybackSpeed
import com.brarinex.app.ui.theme.DramTheme
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The player screen on a work of one WAV track with an .lrc and one without, through the real service. */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Getters rather than stored values, because the activity and its application exist only once
     * the compose rule has started; each read casts the application to DramApplication.
     */
    private val container get() = (compose.activity.application as DramApplication).container
    private val drama get() = container.dramaRepository
    private val library get() = container.libraryRepository

    /**
     * Writes a 44-byte canonical PCM WAV header followed by zeroed samples, so the audio is
     * silence; with the default 6 seconds the data chunk is 6 * 16000 = 96000 bytes, the RIFF size
     * 96036 and the file 96044 bytes.
     */
    private fun wav(file: File, seconds: Int = 6) = file.writeBytes(
        ByteBuffer.allocate(44 + seconds * 16000).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + seconds * 16000); put("WAVEfmt ".toByteArray())
            // fmt chunk: size 16, format 1 (PCM), 1 channel, 8000 samples per second, 16000 bytes
            // per second, block align 2 and 16 bits per sample, which is why each second costs
            // 16000 bytes.
            putInt(16); putShort(1); putShort(1); putInt(8000); putInt(16000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(seconds * 16000)
        }.array(),
    )

    /**
     * Kept so release() can free the controller after each test; it stays null until open() runs,
     * and c is then null as well.
     */
    private var future: com.google.common.util.concurrent.ListenableFuture<MediaController>? = null
    private val c get() = future?.get()
    /**
     * Media id and controller position at the first media item transition; later transitions leave
     * it unchanged.
     */
    private var startedAt: Pair<String?, Long>? = null
    /** Saves and restores the screen's state as an activity recreation does. */
    private val restoration by lazy { StateRestorationTester(compose) }

    @After fun release() { future?.let { MediaController.releaseFuture(it) } }

    /**
     * Imports the work and shows its player on [track] (0 or 1) from [startMs]; then holds the player
     * there, paused (audio under Robolectric plays through at once). Returns the track ids.
     */
    private fun open(track: Int = 0, startMs: Long = 0, fullText: Boolean = true): List<Long> {
        // TemporaryFolder.newFolder refuses a name that already exists, so open() can run only
        // once per test.
        val dir = tmp.newFolder("Work")
        wav(File(dir, "01.wav")); wav(File(dir, "02.wav"))
        // Only 01.wav gets an .lrc, so track 1 has no subtitles; the lines start at 0.5 s, 2 s and
        // 4 s, and the tests' positions are chosen against these starts.
        File(dir, "01.lrc").writeText("[00:00.50]line one\n[00:02.00]line two\n[00:04.00]line three\n")
        val ids = runBlocking {
            drama.importFolder(DocumentFile.fromFile(dir))
            // With fullText false the theme keeps its default subtitle mode, in which the first
            // test expects line three to stay hidden before its start.
            if (fullText) container.themeRepository.updateCurrentTheme { it.copy(subtitleDisplayMode = "FullText") }
            // single() demands exactly one work in the fresh library; the track ids come back in
            // the order the repository emits them.
            drama.observeTracksForWork(drama.observeWorks().first().single().id).first().map { it.id }
        }
        val app = compose.activity.application
        val f = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        future = f
        until { f.isDone }
        // The listener is added before the content is set, so the transition triggered when the
        // screen starts playback is the one recorded.
        f.get().addListener(object : Player.Listener {
            override fun onMediaItemTransition(item: androidx.media3.common.MediaItem?, reason: Int) {
                if (startedAt == null) startedAt = item?.mediaId to f.get().currentPosition
            }
        })
        // Content goes through the restoration tester so emulateSavedInstanceStateRestore can
        // later recreate it with saved state; the theme starts as the default config until the
        // flow emits.
        restoration.setContent {
            val applied = remember { container.themeRepository.observeAppliedTheme() }
                .collectAsState(AppliedTheme(SerializableThemeConfig(name = DEFAULT_THEME_NAME)))
            DramTheme(applied.value) { PlayerScreen(1, ids[track], startMs, container, applied.value) {} }
        }
        // Both tracks in the controller's playlist shows that the screen has loaded the work.
        until { f.get().mediaItemCount == 2 }
        // Audio under Robolectric runs through at once, so the player is paused and put back on
        // the requested track and start; controller calls go through the UI thread, where it was
        // built.
        compose.runOnUiThread { c!!.pause(); c!!.seekTo(track, startMs) }
        return ids
    }

    /**
     * Waits up to 20 s; each poll idles the main looper for 10 ms, and a check that throws, for
     * example while c is null or a node is missing, counts as false instead of failing the test.
     */
    private fun until(what: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); runCatching(what).getOrDefault(false)
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * A long press on the first text enters selection, and plain clicks then add the remaining
     * lines.
     */
    private fun selectLines(vararg texts: String) {
        until { shows(texts[0]) }
        compose.onNodeWithText(texts[0]).performTouchInput { longClick() }
        texts.drop(1).forEach { compose.onNodeWithText(it).performClick() }
    }

    /**
     * 2500 ms lies between line two (2000) and line three (4000), so only line two is current;
     * seeking to 4200 must move the current line to line three. startedAt proves playback began on
     * track 0 at 2500 rather than at 0.
     */
    @Test fun playsTheRouteTrackFromStartAndTheCurrentLineFollowsThePosition() {
        val ids = open(startMs = 2500, fullText = false)
        assertEquals(ids[0].toString() to 2500L, startedAt)
        until { shows("line two") && !shows("line three") && c!!.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) }
        compose.runOnUiThread { c!!.seekTo(4200) }
        until { shows("line three") }
    }

    /**
     * The restore disposes and recomposes the screen; the 3 s of real time gives any resumed
     * playback a chance to show before playWhenReady is checked.
     */
    @Test fun aPausedTrackStaysPausedWhenTheActivityIsRecreated() {
        open()
        restoration.emulateSavedInstanceStateRestore()
        val end = System.currentTimeMillis() + 3000
        until { System.currentTimeMillis() > end }
        assertEquals(false, c!!.playWhenReady)
    }

    /**
     * Two selected lines saved through 收藏 into a folder typed in the new-folder field must yield
     * exactly one folder holding both lines; the contents are sorted so their order does not
     * matter.
     */
    @Test fun favoritesTwoLinesIntoANewFolder() {
        open()
        selectLines("line one", "line two")
        compose.onNodeWithText("收藏").performClick()
        compose.onNodeWithText("新建收藏夹").performTextInput("Best")
        compose.onNodeWithText("确定").performClick()
        until { runBlocking { library.observeFavorites().first().size == 2 } }
        val folder = runBlocking { library.observeFavoriteFolders().first().single() }
        assertEquals("Best", folder.name)
        assertEquals(listOf("line one", "line two"), runBlocking { library.observeFavorites().first() }
            .filter { it.folderId == folder.id }.map { it.content }.sorted())
    }

    /**
     * Line two is selected again before each action: a note with a 4-star rating, then a tag, then
     * an edit that replaces the text and adds a translation; onFirst picks the first field
     * labelled 原文 or 译文.
     */
    @Test fun notesTagsAndEditsALine() {
        open()
        selectLines("line two")
        compose.onNodeWithText("笔记").performClick()
        compose.onNodeWithContentDescription("4 星").performClick()
        compose.onNodeWithText("笔记内容").performTextInput("nice")
        compose.onNodeWithText("保存").performClick()
        until { runBlocking { library.observeNotesByTime().first().singleOrNull()?.let { it.content == "nice" && it.rating == 4 } == true } }
        selectLines("line two")
        compose.onNodeWithText("标签").performClick()
        compose.onNodeWithText("标签名").performTextInput("calm")
        compose.onNodeWithText("保存").performClick()
        until { runBlocking { library.observeTags().first().singleOrNull()?.name == "calm" } }
        selectLines("line two")
        compose.onNodeWithText("编辑").performClick()
        compose.onAllNodes(hasText("原文")).onFirst().performTextReplacement("line 2")
        compose.onAllNodes(hasText("译文")).onFirst().performTextInput("第二行")
        compose.onNodeWithText("保存").performClick()
        until { shows("line 2") && shows("第二行") }
    }

    /**
     * Both entries are added through the repository; clicking the first 下移 swaps them, and 清空 must
     * empty the stored queue and bring up the empty-queue text.
     */
    @Test fun reordersAndClearsTheQueue() {
        val ids = open()
        runBlocking { drama.addToQueue(1, ids[0], "first"); drama.addToQueue(1, ids[1], "second") }
        compose.onNodeWithContentDescription("播放列表").performClick()
        until { shows("second") }
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("下移")).onFirst().performClick()
        until { runBlocking { drama.observeQueue().first().map { it.title } == listOf("second", "first") } }
        compose.onNodeWithText("清空").performClick()
        until { runBlocking { drama.observeQueue().first().isEmpty() } && shows("播放列表为空") }
    }

    /**
     * One tap on 循环 from the starting mode must reach REPEAT_MODE_ALL on the controller and be
     * stored in the theme as ListLoop.
     */
    @Test fun changesSpeedAndRepeat() {
        open()
        val c = c!!
        compose.onNodeWithContentDescription("倍速").performClick()
        compose.onNodeWithText("1.5x").performClick()
        until { c.playbackParameters.speed == 1.5f }
        compose.onNodeWithContentDescription("循环").performClick()
        until { c.repeatMode == Player.REPEAT_MODE_ALL && shows("列表循环") }
        assertEquals("ListLoop", runBlocking { container.themeRepository.observeCurrentTheme().first().repeatMode })
    }

    /**
     * Clicking each section title in turn must leave at least two nodes with that title on screen
     * before the next section is tried.
     */
    @Test fun opensEachSettingsTab() {
        open()
        compose.onNodeWithContentDescription("播放器设置").performClick()
        PlayerSettingsSection.entries.forEach { section ->
            compose.onAllNodes(hasText(section.title)).onFirst().performClick()
            until { compose.onAllNodes(hasText(section.title)).fetchSemanticsNodes().size >= 2 }
        }
    }

    /**
     * Each export opens 导出字幕, picks a format and content, and must start ACTION_CREATE_DOCUMENT;
     * the test answers with a file under tmp named by the EXTRA_TITLE suggestion and waits until
     * the screen has written it.
     */
    @Test fun exportsSrtAndBilingualLrc() {
        open()
        until { shows("line one") }
        fun export(format: String, content: String): String {
            compose.onNodeWithContentDescription("更多").performClick()
            compose.onNodeWithText("导出字幕").performClick()
            compose.onNodeWithText(format).performClick()
            compose.onNodeWithText(content).performClick()
            compose.onNodeWithText("导出").performClick()
            val started = shadowOf(compose.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
            val out = File(tmp.root, started.intent.getStringExtra(Intent.EXTRA_TITLE)!!)
            compose.runOnUiThread { shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out))) }
            until { out.length() > 0 }
            return out.readText()
        }
        val srt = export("SRT", "原文")
        // Line one starts at 500 ms and ends one millisecond before line two at 2000 ms, hence
        // 00:00:01,999; substringBefore("2\n") cuts the text at the second cue's number.
        assertEquals("1\n00:00:00,500 --> 00:00:01,999\nline one\n\n", srt.substringBefore("2\n"))
        runBlocking {
            // Gives the first subtitle line of the first track a translation; the screen must show
            // it before the bilingual LRC export, which puts the translation on the line after the
            // original.
            val line = drama.observeSubtitles(drama.observeTracksForWork(1).first()[0].id).first()[0]
            drama.updateSubtitles(listOf(line.copy(translation = "第一行")))
        }
        until { shows("第一行") }
        assertEquals("[00:00.50]line one\n第一行\n", export("LRC", "双语").substringBefore("[00:02"))
    }

    @Test fun aTrackWithoutSubtitlesSaysSo() {
        open(track = 1)
        until { shows("当前音轨没有字幕") }
    }

    @Test fun activeLineIsTheLastStartedTimedLine() {
        fun line(i: Int, start: Long?) = SubtitleLineEntity(id = i.toLong(), trackId = 1, lineIndex = i, text = "$i", startMillis = start)
        val lines = listOf(line(0, 1000), line(1, null), line(2, 3000))
        assertEquals(null, lines.activeLineAt(999))
        assertEquals(0L, lines.activeLineAt(2999)?.id)
        assertEquals(2L, lines.activeLineAt(3000)?.id)
    }

    /**
     * q is the snapshot a, b, c; moving the first item up and the last item down change nothing at
     * the ends, and moving a down then gives b, a, c.
     */
    @Test fun queueMovesStopAtTheEnds() = runBlocking {
        listOf("a", "b", "c").forEach { drama.addToQueue(1, 1, it) }
        val q = drama.observeQueue().first()
        drama.moveQueueItem(q.first().id, -1)
        drama.moveQueueItem(q.last().id, 1)
        drama.moveQueueItem(q.first().id, 1)
        assertEquals(listOf("b", "a", "c"), drama.observeQueue().first().map { it.title })
    }

    @Test fun speedIsClampedAndRounded() {
        // Values are rounded to 1.25 and clamped to the range 0.25 to 3.
        assertEquals(1.25f, normalizePlaybackSpeed(1.2500001f))
        assertEquals(3f, normalizePlaybackSpeed(8f))
        assertEquals(0.25f, normalizePlaybackSpeed(0.1f))
    }
}
