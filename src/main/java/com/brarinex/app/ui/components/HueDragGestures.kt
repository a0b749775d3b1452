/*
 * Maps a horizontal drag on the hue strip to degrees, stores it in hue, then calls syncHexFromHsv
 * with all four states.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectHueDrag(
    hue: MutableFloatState,
    sat: MutableFloatState,
    value: MutableFloatState,
    hexInput: MutableState<String>,
) {
    detectDragGestures { change, _ ->
        change.consume()
        // Width 300 and x 150 give 180; dragging past an edge clamps to 0 or 360.
        val h = (change.position.x / size.width * 360f).coerceIn(0f, 360f)
        hue.floatValue = h
        syncHexFromHsv(hue, sat, value, hexInput)
    }
}
