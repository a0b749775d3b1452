/*
 * Handles taps on the hue strip: the tap's x becomes a hue in degrees, then syncHexFromHsv runs
 * with the updated state.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectHueTap(
    hue: MutableFloatState,
    sat: MutableFloatState,
    value: MutableFloatState,
    hexInput: MutableState<String>,
) {
    detectTapGestures { offset ->
        val h = (offset.x / size.width * 360f).coerceIn(0f, 360f)
        hue.floatValue = h
        syncHexFromHsv(hue, sat, value, hexInput)
    }
}
