/*
 * Sets sat from a tap's x and value from its inverted y, both clamped to 0–1, then calls
 * syncHexFromHsv.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectSatValueTap(
    sat: MutableFloatState,
    value: MutableFloatState,
    hue: MutableFloatState,
    hexInput: MutableState<String>,
) {
    detectTapGestures { offset ->
        val s = (offset.x / size.width).coerceIn(0f, 1f)
        sat.floatValue = s

        val v = (1f - offset.y / size.height).coerceIn(0f, 1f)
        value.floatValue = v
        syncHexFromHsv(hue, sat, value, hexInput)
    }
}
