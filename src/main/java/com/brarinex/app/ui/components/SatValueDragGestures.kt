/*
 * Maps a drag on the saturation/value square to both sat and value, setting each before
 * syncHexFromHsv reads them with the unchanged hue.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectSatValueDrag(
    sat: MutableFloatState,
    value: MutableFloatState,
    hue: MutableFloatState,
    hexInput: MutableState<String>,
) {
    detectDragGestures { change, _ ->
        change.consume()
        val s = (change.position.x / size.width).coerceIn(0f, 1f)
        sat.floatValue = s

        // y is inverted so the top edge is full value: at height 200, y 50 gives 0.75.
        val v = (1f - change.position.y / size.height).coerceIn(0f, 1f)
        value.floatValue = v
        syncHexFromHsv(hue, sat, value, hexInput)
    }
}
