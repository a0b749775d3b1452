/*
 * Drives the shell's mini player end to end under Robolectric. A MediaController bound to
 * PlaybackService queues two silent tracks from addWork. The test then taps the mini player's
 * buttons and waits until the controller's state and the composed UI agree. Every wait goes
 * through await, which pumps the main looper so controller callbacks and recomposition both
 * advance, and compose.waitForIdle inside each condition lets the UI catch up before the check
 * runs.
 */
package com.brarinex.app.playback

import android.content.ComponentName
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.brarinex.app.DramApplication
import com.brarinex.app.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shell's mini player against the real playback service. */
@RunWith(RobolectricTestRunner::class)
class MiniPlayerTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Matches on text or content description, so both labels and icons count; fetchSemanticsNodes
     * on an empty match returns an empty list instead of failing, which lets the check be polled.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    private fun tap(description: String) = compose.onNodeWithContentDescription(description).performClick()

    @Test fun miniPlayerPausesPlaysSkipsAndOpensThePlayer() {
        val container = (compose.activity.application as DramApplication).container
        // With repeat-one (the mapping PlaybackServiceTest checks), a 3 s track loops instead of
        // advancing, so the queue index only changes when the test taps next or previous.
        runBlocking { container.themeRepository.updateCurrentTheme { it.copy(repeatMode = "SingleLoop") } }
        val (workId, tracks) = addWork(container, tmp.root, 2)
        val future = MediaController.Builder(compose.activity, SessionToken(compose.activity, ComponentName(compose.activity, PlaybackService::class.java))).buildAsync()
        await { future.isDone }
        val c = future.get()
        c.setMediaItems(tracks.map { it.toMediaItem(workId, null) })
        c.prepare()
        c.play()
        // Waits up to 30 s; on timeout the message carries the current index and playWhenReady.
        fun until(done: () -> Boolean) = await(30_000, state = { listOf(c.currentMediaItemIndex, c.playWhenReady) }) { compose.waitForIdle(); done() }
        until { shown("t1") }

        // Each tap of this description is expected to flip playWhenReady, first off and then back
        // on.
        tap("播放/暂停")
        until { !c.playWhenReady }
        tap("播放/暂停")
        until { c.playWhenReady }
        tap("下一首")
        until { c.currentMediaItemIndex == 1 && shown("t2") }
        tap("上一首")
        until { c.currentMediaItemIndex == 0 }

        // Searches the unmerged tree so the title's own text node is found and clicked.
        compose.onNodeWithText("t1", useUnmergedTree = true).performClick()
        // The player route: its speed control shows and the mini player is gone.
        until { shown("1.0x") && !shown("关闭播放") }
        // Releases the controller built in this test.
        c.release()
    }
}
