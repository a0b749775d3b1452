/*
 * Robolectric UI tests that launch the main activity and check where the navigation destinations
 * sit. One test checks that the shelf label shows at start. The other switches the current theme's
 * nav placement to "Left" through the app container and waits until the labels stack in a single
 * column at the left edge of the screen.
 */
package com.brarinex.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.brarinex.app.navigation.BottomDestination
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnTheShelfInsideTheBars() {
        compose.onNodeWithText(BottomDestination.Shelf.label).assertIsDisplayed()
    }

    @Test
    fun leftPlacementShowsTheSideRail() {
        val container = (compose.activity.application as DramApplication).container
        // The theme is changed through the repository's transform on the test thread, so the UI
        // only picks it up later.
        runBlocking { container.themeRepository.updateCurrentTheme { it.copy(navPlacement = "Left") } }
        // The theme change reaches the layout asynchronously, so the bounds are polled for up to
        // 20 seconds.
        compose.waitUntil(20_000) {
            val shelf = compose.onNodeWithText(BottomDestination.Shelf.label).getUnclippedBoundsInRoot()
            val notes = compose.onNodeWithText(BottomDestination.Notes.label).getUnclippedBoundsInRoot()
            // Equal left edges with Shelf above Notes means the labels are stacked vertically, as
            // in a side rail, rather than laid out in a row.
            shelf.left == notes.left && shelf.top < notes.top
        }
        // The rail must hug the left edge: Shelf's left bound has to be within 60 dp of zero.
        assertEquals(0f, compose.onNodeWithText(BottomDestination.Shelf.label).getUnclippedBoundsInRoot().left.value, 60f)
    }
}
