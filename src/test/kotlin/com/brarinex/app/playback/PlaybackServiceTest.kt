/*
 * Exercises PlaybackService directly. connect() builds the service with Robolectric and registers
 * its binder for the session intent, so a MediaController can bind to it. The tests drive playback
 * through that controller while reading the service's player, overlay, and window manager, plus
 * the stats and saved-progress tables. Theme edits are expected to reach the player's repeat and
 * pause-at-end settings and the lyrics overlay. Played time lands as stats records, and the last
 * position must survive a service restart. end() releases the controller and destroys the service
 * after each test.
 */
package com.brarinex.app.playback

import android.content.ComponentName
import android.content.Intent
import android.view.View
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.brarinex.app.DramApplication
import com.brarinex.app.data.db.SubtitleFileEntity
import com.brarinex.app.data.db.SubtitleLineEntity
import com.brarinex.app.data.repository.SerializableThemeConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<DramApplication>()
    /**
     * Read through a getter, so it is always the application's current container.
     */
    private val container get() = app.container
    private var service: ServiceController<PlaybackService>? = null
    private var controller: MediaController? = null
    /**
     * Only valid after connect(); before that the !! throws.
     */
    private val player get() = service!!.get().player

    /** A fresh service (the previous one destroyed, as when the app is closed) and a controller bound to it. */
    private fun connect(): MediaController {
        // Releasing the old controller and destroying the old service first is what makes a second
        // connect() behave like reopening the app, which the resume test depends on.
        controller?.release()
        service?.destroy()
        val created = Robolectric.buildService(PlaybackService::class.java).create().also { service = it }
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        val component = ComponentName(app, PlaybackService::class.java)
        // Maps the session intent to this instance's onBind binder, so the controller built below
        // binds to the service created here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, created.get().onBind(intent))
        val future = MediaController.Builder(app, SessionToken(app, component)).buildAsync()
        // The connection is completed by work on the main looper, so get() is only called once
        // await has pumped it to done.
        await { future.isDone }
        return future.get().also { controller = it }
    }

    @After fun end() {
        controller?.release()
        service?.destroy()
    }

    /**
     * Each helper blocks on a suspend repository call, so tests can use them inside await
     * conditions.
     */
    private fun theme(edit: (SerializableThemeConfig) -> SerializableThemeConfig) = runBlocking { container.themeRepository.updateCurrentTheme(edit) }
    private fun records() = runBlocking { container.db.statsDao().getAllRecords() }
    private fun saved(trackId: Long) = runBlocking { container.playbackRepository.savedProgress(trackId) }

    @Test fun playsTheQueueCountingEachTrackAndResumesWhereLeftAfterRestart() {
        val (workId, tracks) = addWork(container, tmp.root, 2)
        var c = connect()
        c.setMediaItems(tracks.map { it.toMediaItem(workId, null) })
        c.prepare()
        c.play()
        // After-track action AutoNext: both tracks play through, each counted once and its listened time recorded.
        await(state = { listOf(c.playbackState, c.currentMediaItemIndex, c.currentPosition, records()) }) { c.playbackState == Player.STATE_ENDED && records().sumOf { it.listenedMillis } >= 6000 }
        // Plays and listened time per track, the time to the tenth of a second (the end may overrun by a few ms).
        val byTrack = records().groupBy { it.workId to it.trackId }.mapValues { (_, r) -> r.sumOf { it.playCountIncrement } to (r.sumOf { it.listenedMillis } + 50) / 100 }
        // Each (work, track) pair is expected once, with one play and 30 tenths (3.0 s).
        assertEquals(tracks.associate { (workId to it.id) to (1 to 30L) }, byTrack)
        // A track that played through to the end keeps no saved position.
        assertEquals(0L, saved(tracks[0].id))

        c.pause()
        // Seeks to item 0 at 1500 ms, and the next line waits for the controller to report it
        // before the restart.
        c.seekTo(0, 1500)
        await { c.currentPosition == 1500L }
        // Destroying the service here is expected to store track 0's 1500 ms position.
        c = connect()
        await { saved(tracks[0].id) == 1500L }
        // Only the item is set, with no seek; after prepare, the player is expected to start from
        // the saved 1500 ms.
        c.setMediaItem(tracks[0].toMediaItem(workId, null))
        c.prepare()
        await { c.currentPosition == 1500L }
    }

    @Test fun themeRepeatModeAndAfterTrackActionReachThePlayer() {
        val (workId, tracks) = addWork(container, tmp.root, 2)
        val c = connect()
        // Each row holds a theme repeat mode, an after-track action, the expected Player repeat
        // mode, and the expected pauseAtEndOfMediaItems. An unknown mode ("Shuffle?") falls to
        // REPEAT_MODE_OFF. Pause only sets pause-at-end when the mode is "None". The rows are
        // List<Any>, hence the casts below.
        for ((mode, action, repeat, pauseAtEnd) in listOf(
            listOf("SingleLoop", "Pause", Player.REPEAT_MODE_ONE, false),
            listOf("ListLoop", "Pause", Player.REPEAT_MODE_ALL, false),
            listOf("Shuffle?", "Pause", Player.REPEAT_MODE_OFF, false),
            listOf("None", "AutoNext", Player.REPEAT_MODE_OFF, false),
            listOf("None", "Pause", Player.REPEAT_MODE_OFF, true),
        )) {
            theme { it.copy(repeatMode = mode as String, afterTrackAction = action as String) }
            // The theme reaches the player asynchronously, so the test polls rather than
            // asserting.
            await { player.repeatMode == repeat && player.pauseAtEndOfMediaItems == pauseAtEnd }
        }
        // "None" + "Pause": the first track ends paused instead of going on.
        c.setMediaItems(tracks.map { it.toMediaItem(workId, null) })
        c.prepare()
        c.play()
        // Exactly one play is counted and the player stops itself after the first track.
        await { records().sumOf { it.playCountIncrement } == 1 && !c.playWhenReady }
        assertEquals(0, c.currentMediaItemIndex)
    }

    @Test fun overlayShowsTheCurrentLineClampedAndCloses() {
        val (workId, tracks) = addWork(container, tmp.root, 1)
        val id = tracks[0].id
        runBlocking {
            container.db.subtitleDao().addFileForTrack(
                SubtitleFileEntity(trackId = id, name = "t1.srt"),
                listOf(SubtitleLineEntity(trackId = id, lineIndex = 0, text = "第一句", startMillis = 0), SubtitleLineEntity(trackId = id, lineIndex = 1, text = "第二句", startMillis = 1000, translation = "second")),
            )
        }
        // Out-of-range overlay settings; the assertion below expects the service to clamp them to
        // font 40, opacity 0.2 and width 120.
        theme { it.copy(desktopLyricsEnabled = true, desktopLyricsFontSize = 50f, desktopLyricsOpacity = 0f, desktopLyricsWidth = 100f) }
        val c = connect()
        c.setMediaItem(tracks[0].toMediaItem(workId, null))
        c.prepare()
        // A controller drops a seek until the prepared item can be sought.
        await { c.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) }
        // 1500 ms lies past the second line's 1000 ms start, so that line is current; it shows
        // with its translation on a second line.
        c.seekTo(1500)
        val overlay = service!!.get().overlay
        await(state = { listOf(overlay.text, player.currentPosition, service!!.get().latestSubtitles) }) { overlay.text == "第二句\nsecond" }
        assertEquals(listOf(40f, 0.2f, 120f), service!!.get().overlayStyle.let { listOf(it.fontSize, it.textOpacity, it.width) })

        // A tap on the window shows its buttons.
        val views = Shadow.extract<ShadowWindowManagerImpl>(service!!.get().windowManager).views
        // single() also asserts that the overlay added exactly one window view.
        views.single().performClick()
        // Collects views whose content description matches the close label; single() requires
        // exactly one match.
        val close = ArrayList<View>().also { found -> views.forEach { it.findViewsWithText(found, "关闭", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) } }
        close.single().performClick()
        // Closing clears the overlay text and is expected to turn desktopLyricsEnabled off in the
        // stored theme.
        await { overlay.text == null }
        assertFalse(runBlocking { container.themeRepository.observeCurrentTheme().first() }.desktopLyricsEnabled)
    }
}
