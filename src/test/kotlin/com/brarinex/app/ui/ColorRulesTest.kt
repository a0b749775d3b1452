/*
 * Pure-function tests for the color picker and crop helpers. They cover hex parsing and formatting
 * and ARGB/HSV conversion in both directions. They also cover applyDrag, which moves or resizes a
 * crop rectangle inside an image, keeping a minimum size and an optional aspect ratio.
 */
package com.brarinex.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.brarinex.app.ui.components.DragMode
import com.brarinex.app.ui.components.applyDrag
import com.brarinex.app.ui.components.argbToHsv
import com.brarinex.app.ui.components.hsvToArgb
import com.brarinex.app.ui.components.parseHex
import com.brarinex.app.ui.components.toHex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ColorRulesTest {
    @Test
    fun hexReadsSixOrEightDigitsAndWritesEight() {
        // Six digits get full alpha FF; eight are read as ARGB, and the leading # is optional.
        assertEquals(0xFF2196F3, parseHex("2196f3"))
        assertEquals(0x802196F3, parseHex("#802196F3"))
        // Five digits and non-hex characters both give null.
        assertNull(parseHex("#12345"))
        assertNull(parseHex("#GG0000"))
        assertEquals("#FF2196F3", 0xFF2196F3.toHex())
    }

    @Test
    fun hsvRoundTripsAndCoversEverySector() {
        // HSV is hue in degrees, saturation 0–1 and value 0–1: red is hue 0, magenta 300, and
        // black all zero.
        assertArrayEquals(floatArrayOf(0f, 1f, 1f), argbToHsv(0xFFFF0000), 1e-4f)
        assertArrayEquals(floatArrayOf(300f, 1f, 1f), argbToHsv(0xFFFF00FF), 1e-4f)
        assertArrayEquals(floatArrayOf(0f, 0f, 0f), argbToHsv(0xFF000000), 1e-4f)
        // Compares through hex, so float error smaller than one channel step still passes.
        for (c in listOf(0xFF2196F3, 0xFFE91E63, 0xFF8BC34A, 0xFFFFC107, 0xFF795548, 0xFF9C27B0, 0xFFBDBDBD)) {
            val (h, s, v) = argbToHsv(c).toList()
            assertEquals(c.toHex(), hsvToArgb(h, s, v).toHex())
        }
        // Hue 360 wraps to the same red as hue 0.
        assertEquals(0xFFFF0000, hsvToArgb(360f, 1f, 1f))
    }

    @Test
    fun cropRectangleStaysInTheImageAboveTheMinimumAndKeepsItsRatio() {
        val image = Rect(0f, 0f, 1000f, 600f)
        val crop = Rect(100f, 100f, 400f, 400f)
        // A huge move is clamped, so the 300×300 crop ends at the image's corner: 1000 − 300 = 700
        // and 600 − 300 = 300.
        assertEquals(Rect(700f, 300f, 1000f, 600f), applyDrag(crop, Offset(5000f, 5000f), DragMode.Move, null, image, 50f))
        // The top-left corner dragged 900 right stops 50 short of the right edge (400 − 50 = 350),
        // keeping the minimum width.
        assertEquals(Rect(350f, 100f, 400f, 400f), applyDrag(crop, Offset(900f, 0f), DragMode.TopLeft, null, image, 50f))
        // Without a ratio, each side clamps to the image edge on its own.
        assertEquals(Rect(100f, 100f, 1000f, 600f), applyDrag(crop, Offset(900f, 900f), DragMode.BottomRight, null, image, 50f))
        // Ratio 1: the far corner stops where the square meets the image's bottom edge.
        assertEquals(Rect(100f, 100f, 600f, 600f), applyDrag(crop, Offset(900f, 0f), DragMode.BottomRight, 1f, image, 50f))
        // DragMode.None returns the crop unchanged.
        assertEquals(crop, applyDrag(crop, Offset(10f, 10f), DragMode.None, 1f, image, 50f))
        // On an image shorter than the minimum, a resized square still fits the height and moves.
        val strip = Rect(0f, 0f, 1000f, 30f)
        // The strip is 30 high, below the 50 minimum; the resized square stays 30×30, as the move
        // below shows.
        val resized = applyDrag(Rect(0f, 0f, 30f, 30f), Offset(0f, 0f), DragMode.BottomRight, 1f, strip, 50f)
        assertEquals(Rect(100f, 0f, 130f, 30f), applyDrag(resized, Offset(100f, 0f), DragMode.Move, 1f, strip, 50f))
    }
}
