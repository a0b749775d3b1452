package com.brarinex.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/*
 * The forms in which hand-expanded composable bodies (SettingsColorsContent) call SectionLabel
 * and ColorPickerButton: with the composer, the changed bits and the default mask passed by hand.
 * Each runs the composable it stands for on that composer.
 */

@Suppress("UNCHECKED_CAST")
fun SectionLabel(text: String, composer: Composer, changed: Int) {
    val content: @Composable () -> Unit = { SectionLabel(text) }
    (content as (Composer, Int) -> Unit)(composer, 0)
}

/** [presets] null and the bits of [default] (4, 8, 16 for presets, isUnset, onReset) select the defaults. */
@Suppress("UNCHECKED_CAST")
fun ColorPickerButton(
    label: String,
    color: Long,
    presets: List<Long>?,
    isUnset: Boolean,
    onReset: (() -> Unit)?,
    onChange: (Long) -> Unit,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    val content: @Composable () -> Unit = {
        ColorPickerButton(
            label,
            color,
            presets.takeIf { default and 4 == 0 } ?: DefaultColorPresets,
            isUnset && default and 8 == 0,
            onReset.takeIf { default and 16 == 0 },
            onChange,
        )
    }
    (content as (Composer, Int) -> Unit)(composer, 0)
}
