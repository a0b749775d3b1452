/*
 * Holds the colour picker used in settings: hex and HSV conversions, a label row with a swatch,
 * and the panel it opens. The panel keeps hue, saturation and value as float states next to the
 * hex text. The square and hue-bar gestures receive all four states. Typing a valid hex moves the
 * three HSV states. Only 确定 reports a colour, using whatever the hex text parses to at that
 * moment.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToLong

/** Swatches offered in every colour picker. */
val DefaultColorPresets: List<Long> = listOf(
    0xFFE91E63, 0xFFF06292, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4, 0xFF009688,
    0xFF4CAF50, 0xFF8BC34A, 0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF607D8B, 0xFF000000,
    0xFF1B1B1F, 0xFF424242, 0xFFBDBDBD, 0xFFFFFFFF,
)

/** "#AARRGGBB", the form the hex field shows and [parseHex] reads. */
fun Long.toHex(): String = "#%08X".format(this and 0xFFFFFFFFL)

/** Reads "#RRGGBB" (opaque) or "#AARRGGBB", with or without '#'; null when it is neither. */
fun parseHex(text: String): Long? {
    // Surrounding spaces and one leading '#' are removed first, so " #ff8800 " is accepted.
    val s = text.trim().removePrefix("#")
    if (s.length != 6 && s.length != 8) return null
    // toLongOrNull(16) rejects any non-hex character, which returns null.
    val v = s.toLongOrNull(16) ?: return null
    // Six digits get full alpha, so "FF8800" becomes 0xFFFF8800. Eight digits are kept as given,
    // so "80FF0000" is half-transparent red.
    return if (s.length == 6) 0xFF000000L or v else v
}

/** [h 0..360, s 0..1, v 0..1] of the colour's RGB (alpha is ignored). */
fun argbToHsv(argb: Long): FloatArray {
    // Each channel is scaled to 0..1, and the alpha byte above bit 24 is never read.
    val r = ((argb shr 16) and 0xFF) / 255f
    val g = ((argb shr 8) and 0xFF) / 255f
    val b = (argb and 0xFF) / 255f
    val max = maxOf(r, g, b)
    val min = minOf(r, g, b)
    val d = max - min
    // The hue comes from whichever channel is largest. For example, 0xFFFF8000 gives r=1, g≈0.502,
    // b=0, d=1, so h = 60 × 0.502 ≈ 30°.
    val h = when {
        d == 0f -> 0f
        max == r -> 60f * (((g - b) / d) % 6f)
        max == g -> 60f * ((b - r) / d + 2f)
        else -> 60f * ((r - g) / d + 4f)
    }.let { if (it < 0f) it + 360f else it }
    // Black gets saturation 0 rather than a division by zero.
    return floatArrayOf(h, if (max == 0f) 0f else d / max, max)
}

/** Opaque ARGB of a hue (0..360), saturation and value (0..1). */
fun hsvToArgb(h: Float, s: Float, v: Float): Long {
    // Any hue is folded into [0, 360), so -30 becomes 330 and 360 becomes 0.
    val hh = ((h % 360f) + 360f) % 360f
    val c = v * s
    val x = c * (1 - abs((hh / 60f) % 2f - 1))
    val m = v - c
    // The sector index is 0..5, and else covers 5. For example, h=30, s=1, v=1 gives c=1, x=0.5
    // and sector 0, so (1, 0.5, 0) → 255, 128, 0 = 0xFFFF8000.
    val (r, g, b) = when ((hh / 60f).toInt()) {
        0 -> Triple(c, x, 0f)
        1 -> Triple(x, c, 0f)
        2 -> Triple(0f, c, x)
        3 -> Triple(0f, x, c)
        4 -> Triple(x, 0f, c)
        else -> Triple(c, 0f, x)
    }
    // Each channel is shifted by m, scaled and rounded. coerceIn keeps float error from leaving
    // 0..255.
    fun ch(f: Float) = ((f + m) * 255f).roundToLong().coerceIn(0, 255)
    return 0xFF000000L or (ch(r) shl 16) or (ch(g) shl 8) or ch(b)
}

/** Writes the colour the hue, saturation and value states describe into the hex field. */
internal fun syncHexFromHsv(
    hue: MutableFloatState,
    sat: MutableFloatState,
    value: MutableFloatState,
    hexInput: MutableState<String>,
) {
    // The output is always opaque, so any alpha typed earlier is replaced once the HSV states
    // drive the field.
    hexInput.value = hsvToArgb(hue.floatValue, sat.floatValue, value.floatValue).toHex()
}

/**
 * A settings row with a label and the colour's swatch (or "自动" when [isUnset]); a tap opens a
 * picker under it with a saturation/value square, a hue bar, a hex field and [presets]. 确定 hands the
 * colour to [onChange]; 恢复自动 (only with [onReset]) calls [onReset].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColorPickerButton(
    label: String,
    color: Long,
    presets: List<Long> = DefaultColorPresets,
    isUnset: Boolean = false,
    onReset: (() -> Unit)? = null,
    onChange: (Long) -> Unit,
) {
    // Each button remembers its own open state, and tapping the row toggles it.
    val open = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().clickable { open.value = !open.value }.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, modifier = Modifier.weight(1f))
            // "自动" is shown beside the swatch, and the swatch still paints color.
            if (isUnset) Text("自动", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(end = 8.dp))
            Box(
                Modifier.size(28.dp).clip(CircleShape).background(Color(color))
                    .border(1.dp, Color(0x33000000), CircleShape)
            )
        }
        // The panel gets a close callback that folds it back up.
        if (open.value) ColorPickerPanel(color, presets, onReset, { open.value = false }, onChange)
    }
}

/** The picker under an open ColorPickerButton. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColorPickerPanel(color: Long, presets: List<Long>, onReset: (() -> Unit)?, close: () -> Unit, onChange: (Long) -> Unit) {
    // Every piece of panel state is keyed on color, so a new incoming colour resets hue,
    // saturation, value and text and drops unconfirmed edits.
    val start = remember(color) { argbToHsv(color) }
    val hue = remember(color) { mutableFloatStateOf(start[0]) }
    val sat = remember(color) { mutableFloatStateOf(start[1]) }
    val value = remember(color) { mutableFloatStateOf(start[2]) }
    val hexInput = remember(color) { mutableStateOf(color.toHex()) }
    // Recomputed on each recomposition. It is null while the text is invalid, which marks the
    // field as an error and disables 确定.
    val picked = parseHex(hexInput.value)
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The square's far-right colour is the current hue at full saturation and value.
        val pure = Color(hsvToArgb(hue.floatValue, 1f, 1f))
        // White→hue from left to right stands for saturation, and the transparent→black overlay
        // stands for value. The pointerInput(Unit) blocks never restart, but they hold the state
        // objects, so they always see current values.
        Box(
            Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(8.dp))
                .background(Brush.horizontalGradient(listOf(Color.White, pure)))
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
                .pointerInput(Unit) { detectSatValueTap(sat, value, hue, hexInput) }
                .pointerInput(Unit) { detectSatValueDrag(sat, value, hue, hexInput) }
        )
        // Seven stops from 0° to 360° make both ends red, covering the full hue circle.
        Box(
            Modifier.fillMaxWidth().height(22.dp).clip(RoundedCornerShape(11.dp))
                .background(Brush.horizontalGradient((0..6).map { Color(hsvToArgb(it * 60f, 1f, 1f)) }))
                .pointerInput(Unit) { detectHueTap(hue, sat, value, hexInput) }
                .pointerInput(Unit) { detectHueDrag(hue, sat, value, hexInput) }
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The preview falls back to the incoming colour while the text does not parse.
            Box(Modifier.size(36.dp).clip(CircleShape).background(Color(picked ?: color)))
            OutlinedTextField(
                value = hexInput.value,
                onValueChange = { text ->
                    hexInput.value = text
                    parseHex(text)?.let { c ->
                        val hsv = argbToHsv(c)
                        // HSV moves only on a valid parse, so partial text like "#FF8" leaves the
                        // square and bar where they were.
                        hue.floatValue = hsv[0]; sat.floatValue = hsv[1]; value.floatValue = hsv[2]
                    }
                },
                label = { Text("十六进制颜色") },
                singleLine = true,
                isError = picked == null,
                modifier = Modifier.weight(1f).padding(start = 10.dp),
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The swatches get the same states, so picking one can update the square, bar and text
            // together.
            ColorPresetSwatches(presets, picked ?: color, hue, sat, value, hexInput)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Closes first, then hands control to onReset; onChange is not called.
            if (onReset != null) TextButton(onClick = { close(); onReset() }) { Text("恢复自动") }
            TextButton(onClick = close) { Text("取消") }
            // 取消 closes without reporting. 确定 closes and reports the parsed colour.
            TextButton(enabled = picked != null, onClick = { close(); picked?.let(onChange) }) { Text("确定") }
        }
    }
}
