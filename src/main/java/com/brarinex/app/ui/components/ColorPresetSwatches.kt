/*
 * Draws one circular swatch for each preset color inside a flow row. Tapping a swatch turns its
 * ARGB value into hue, saturation and value, then writes those and its hex text into the four
 * states the caller owns. The swatch equal to current gets a thicker primary-colored ring and a
 * check mark.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

/** 预设色块：点击后把 HSV 与十六进制输入同步为该预设。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ColorPresetSwatches(
    presets: List<Long>,
    current: Long,
    hue: MutableFloatState,
    sat: MutableFloatState,
    value: MutableFloatState,
    hexInput: MutableState<String>,
) {
    // Colors are compared as exact Long values. A preset listed twice is therefore marked selected
    // twice, and tapping either copy writes the same state.
    presets.forEach { c ->
        val select = remember(c) {
            {
                // The lambda is remembered per preset color so recompositions reuse it. It writes
                // all four states in one step so the HSV components and the hex text always
                // describe the same color.
                val hsv = argbToHsv(c)
                hue.floatValue = hsv[0]
                sat.floatValue = hsv[1]
                value.floatValue = hsv[2]
                hexInput.value = c.toHex()
            }
        }
        val ring = if (current == c) 3.dp else 1.dp
        Box(
            Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(Color(c))
                .border(
                    ring,
                    if (current == c) MaterialTheme.colorScheme.primary
                    else Color(0x33000000),
                    CircleShape,
                )
                .clickable(onClick = select),
            contentAlignment = Alignment.Center,
        ) {
            if (current == c) {
                // For example, white has luminance 1 and gets a black check, while black has
                // luminance 0 and gets a white one.
                Icon(
                    Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    // 勾号用对比色，深浅色预设都清晰。
                    tint = if (Color(c).luminance() < 0.5f) Color.White else Color.Black,
                )
            }
        }
    }
}
