/*
 * Renders the color section of a theme settings screen as a composable function object that a host
 * invokes with a Composer. The section has two labels and eight color rows, with three fixed
 * colors first, then two resettable colors, then three resettable navigation colors. Each row
 * shows a value read from cfg and gets a remembered callback that sends the chosen color through
 * editor.edit as a copy of the current config. The five resettable rows also get a remembered
 * reset callback that writes 0L, and they mark the row as unset while the stored value is 0L. The
 * callback groups must run in the same order on every composition.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.components.ColorPickerButton
import com.brarinex.app.ui.components.SectionLabel
import com.brarinex.app.ui.components.ThemeEditor

// Color section of the settings screen: basic colors and navigation colors of the theme being edited.
internal class SettingsColorsContent(
    private val cfg: SerializableThemeConfig,
    private val editor: ThemeEditor,
) : Function2<Composer, Int, Unit> {
    /**
     * Draws the section, or skips it when the composer reports that nothing relevant changed.
     * Every row is composed on every non-skipped pass, with no conditional rows, so the composer
     * sees the same group layout each time.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Records a location string that the composer exposes to tooling. It does not change what
        // is drawn or which values are remembered.
        sourceInformation(composer, "C388@21055L18,389@21137L44,389@21094L87,390@21247L46,390@21202L91,391@21370L47,391@21314L103,392@21516L37,392@21555L41,392@21438L158,393@21705L40,393@21747L44,393@21617L174,394@21812L18,395@21934L39,395@21975L43,395@21851L167,396@22133L44,396@22179L48,396@22039L188,397@22347L46,397@22395L50,397@22248L197:SettingsScreen.kt#ia1so1")
        // The body runs unless the low two bits of changed equal 2 and the composer is skipping.
        // For example, changed = 2 with skipping true goes to skipToGroupEnd, while changed = 0 or
        // a non-skipping composer runs the body.
        if ((changed and 3) != 2 || !composer.skipping) {
            // Trace events are emitted only while a trace is being recorded, and the start here is
            // paired with the end after the last row.
            if (isTraceInProgress()) {
                traceEventStart(1142895004, changed, -1, "com.brarinex.app.ui.screens.SettingsScreen.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:388)")
            }
            // Opens the first of the two labelled groups of rows.
            SectionLabel("基础", composer, 6)
            // cfg is a constructor value, so this instance always shows the same config. Edits
            // become visible only when a newer instance built from the updated config is composed.
            val primaryColor: Long = cfg.primaryColor

            val onPrimaryColorChange = run {
                // Remembered values are read by position inside this group. The thirteen callback
                // groups must therefore keep their keys and this order; inserting a row in the
                // middle would hand later rows the wrong remembered callback.
                composer.startReplaceGroup(-2015488379)
                sourceInformation(composer, "CC(remember):SettingsScreen.kt#9igjgp")
                // The lambdas capture editor and nothing from cfg, so a different editor instance
                // is the only reason to rebuild them. A changed config keeps the old callbacks,
                // which stay correct because they read the current config inside edit.
                val invalid = composer.changedInstance(editor)
                val remembered = composer.rememberedValue()
                // On the first composition the slot holds Composer.Empty, so a new lambda is
                // created and stored. Later passes reuse it while editor is unchanged, which gives
                // the picker the same callback instance each time.
                val onChange = (if (invalid || remembered == Composer.Empty) {
                    // The new config is copied from the value editor.edit passes in, not from cfg.
                    // Only primaryColor changes, and every other field comes from current.
                    val created: (Long) -> Unit = { c: Long -> editor.edit { current: SerializableThemeConfig -> current.copy(primaryColor = c) } }
                    composer.updateRememberedValue(created)
                    created
                } else {
                    remembered
                }) as (Long) -> Unit
                composer.endReplaceGroup()
                onChange
            }
            // The first three rows pass false and null in place of an unset flag and a reset
            // callback, so these colors cannot be cleared back to 0L from here.
            ColorPickerButton("主色调", primaryColor, null, false, null, onPrimaryColorChange, composer, 6, 28)
            val secondaryColor: Long = cfg.secondaryColor
            val onSecondaryColorChange = run {
                composer.startReplaceGroup(-2015484857)
                sourceInformation(composer, "CC(remember):SettingsScreen.kt#9igjgp")
                val invalid = composer.changedInstance(editor)
                val remembered = composer.rememberedValue()
                val onChange = (if (invalid || remembered == Composer.Empty) {
                    // Same pattern as primaryColor, but only secondaryColor is replaced in the
                    // copy.
                    val created: (Long) -> Unit = { c: Long -> editor.edit { current: SerializableThemeConfig -> current.copy(secondaryColor = c) } }
                    composer.updateRememberedValue(created)
                    created
                } else {
                    remembered
                }) as (Long) -> Unit
                composer.endReplaceGroup()
                onChange
            }
            ColorPickerButton("辅助色", secondaryColor, null, false, null, onSecondaryColorChange, composer, 6, 28)
            val backgroundColor: Long = cfg.backgroundColor
            val onBackgroundColorChange = run {
                composer.startReplaceGroup(-2015480920)
                sourceInformation(composer, "CC(remember):SettingsScreen.kt#9igjgp")
                val invalid = composer.changedInstance(editor)
                val remembered = composer.rememberedValue()
                val onChange = (if (invalid || remembered == Composer.Empty) {
                    // Only backgroundColor is replaced, and every other field comes from the
                    // config that edit supplies.
                    val created: (Long) -> Unit = { c: Long -> editor.edit { current: SerializableThemeConfig -> current.copy(backgroundColor = c) } }
                    composer.updateRememberedValue(created)
                    created
                } else {
                    remembered
                }) as (Long) -> Unit
                composer.endReplaceGroup()
                onChange
            }
            ColorPickerButton("背景底色（无背景图时显示）", backgroundColor, null, false, null, onBackgroundColorChange, composer, 6, 28)
            val textColor: Long = cfg.textColor
            // Zero is the sentinel for no chosen text color. For example, after the reset callback
            // stores 0L, the next composition computes textColorUnset = true and the row is shown
            // as unset.
            val textColorUnset: Boolean = cfg.textColor == 0L
            val onTextColorReset = run {
                composer.startReplaceGroup(-2015476258)
                sourceInformation(composer, "CC(remember):SettingsScreen.kt#9igjgp")
                val invalid = composer.changedInstance(editor)
                val remembered = composer.rememberedValue()
                // Reset callbacks take no argument and are remembered in their own group, separate
                // from the change callback for the same field. A row therefore uses two slots,
                // both keyed only on editor.
                val onReset = (if (invalid || remembered == Composer.Empty) {
                    // Writes exactly the value that the unset check compares against, so a reset
                    // and the flag always agree.
                    val created: () -> Unit = { editor.edit { current: SerializableThemeConfig -> current.copy(textColor = 0L) } }
                    composer.updateRememberedValue(created)
                    created
                } else {
                    remembered
                }) as () -> Unit
                composer.endReplaceGroup()
                onReset
            }
            val onTextColorChange = run {
                composer.startReplaceGroup(-2015475006)
                sourceInformation(composer, "CC(remember):SettingsScreen.kt#9igjgp")
                val invalid = composer.changedInstance(editor)
                val remembered = composer.rememberedValue()
                val onChange = (if (invalid || remembered == Composer.Empty) {
                    val created: (Long) -> Unit = { c: Long -> editor.edit { current: SerializableThemeConfig -> current.copy(textColor = c) } }
                    composer.updateRememberedValue(created)
                    created
                } else {
                    remembered
                }) as (Long) -> Unit
                composer.endReplaceGroup()
                onChange
            }
            // The resettable rows pass the unset flag, the reset callback and the change callback
            // together. Choosing any non-zero color clears the flag on the next pass.
            ColorPickerButton("主文字色", textColor, null, textColorUnset, onTextColorReset, onTextColorChange, composer, 6, 4)
            val surfaceColor: Long = cfg.surfaceColor
            // Uses the same 0L sentinel as textColor. A surfaceColor of 0L makes this row show as
            // unset.
            val surfaceColorUnset: Boolean = cfg.surfaceColor == 0L
            val onSurfaceColorReset = run {
                composer.startReplaceGroup(-2015470207)
                sourceInformation(composer, "CC(remember):SettingsScreen.kt#9igjgp")
                val invalid = composer.changedInstance(editor)
                val remembered = composer.rememberedValue()
                val onReset = (if (invalid || remembered == Composer.Empty) {
                    // Clears only surfaceColor and keeps the rest of the current config.
                    val created: () -> Unit = { editor.edit { current: SerializableThemeConfig -> current.copy(surfaceColor = 0L) } }
                    composer.updateRememberedValue(created)
                    created
                } else {
                    remembered
                }) as () -> Unit
                composer.endReplaceGroup()
                onReset
            }
            val onSurfaceColorChange = run {
                composer.startReplaceGroup(-2015468859)
                sourceInformation(composer, "CC(remember):SettingsScreen.kt#9igjgp")
                val invalid = composer.changedInstance(editor)
                val remembered = composer.rememberedValue()
                val onChange = (if (invalid || remembered == Composer.Empty) {
                    val created: (Long) -> Unit = { c: Long -> editor.edit { current: SerializableThemeConfig -> current.copy(surfaceColor = c) } }
                    composer.updateRememberedValue(created)
                    created
                } else {
                    remembered
                }) as (Long) -> Unit
                composer.endReplaceGroup()
                onChange
            }
            ColorPickerButton("卡片 / 面板色", surfaceColor, null, surfaceColorUnset, onSurfaceColorReset, onSurfaceColorChange, composer, 6, 4)
            // Starts the navigation group. Its three rows all follow the resettable pattern, with
            // one reset group and one change group each.
            SectionLabel("导航", composer, 6)
            val navBarColor: Long = cfg.navBarColor
            // A navBarColor of 0L counts as unset, the same rule the other resettable rows use.
            val navBarColorUnset: Boolean = cfg.navBarColor == 0L
            val onNavBarColorReset = run {
                composer.startReplaceGroup(-2015462880)
                sourceInformation(composer, "CC(remember):SettingsScreen.kt#9igjgp")
                val invalid = composer.changedInstance(editor)
                val remembered = composer.rememberedValue()
                val onReset = (if (invalid || remembered == Composer.Empty) {
                    // Resetting the navigation bar color stores 0L, which turns navBarColorUnset
                    // true on the next composition.
                    val created: () -> Unit = { editor.edit { current: SerializableThemeConfig -> current.copy(navBarColor = 0L) } }
                    composer.updateRememberedValue(created)
                    created
                } else {
                    remembered
                }) as () -> Unit
                composer.endReplaceGroup()
                onReset
            }
            val onNavBarColorChange = run {
                composer.startReplaceGroup(-2015461564)
                sourceInformation(composer, "CC(remember):SettingsScreen.kt#9igjgp")
                val invalid = composer.changedInstance(editor)
                val remembered = composer.rememberedValue()
                val onChange = (if (invalid || remembered == Composer.Empty) {
                    val created: (Long) -> Unit = { c: Long -> editor.edit { current: SerializableThemeConfig -> current.copy(navBarColor = c) } }
                    composer.updateRememberedValue(created)
                    created
                } else {
                    remembered
                }) as (Long) -> Unit
                composer.endReplaceGroup()
                onChange
            }
            ColorPickerButton("导航栏底色", navBarColor, null, navBarColorUnset, onNavBarColorReset, onNavBarColorChange, composer, 6, 4)
            val navSelectedColor: Long = cfg.navSelectedColor
            // The selected-item color follows the same 0L-means-unset rule as the navigation bar.
            val navSelectedColorUnset: Boolean = cfg.navSelectedColor == 0L
            val onNavSelectedColorReset = run {
                composer.startReplaceGroup(-2015456507)
                sourceInformation(composer, "CC(remember):SettingsScreen.kt#9igjgp")
                val invalid = composer.changedInstance(editor)
                val remembered = composer.rememberedValue()
                val onReset = (if (invalid || remembered == Composer.Empty) {
                    val created: () -> Unit = { editor.edit { current: SerializableThemeConfig -> current.copy(navSelectedColor = 0L) } }
                    composer.updateRememberedValue(created)
                    created
                } else {
                    remembered
                }) as () -> Unit
                composer.endReplaceGroup()
                onReset
            }
            val onNavSelectedColorChange = run {
                composer.startReplaceGroup(-2015455031)
                sourceInformation(composer, "CC(remember):SettingsScreen.kt#9igjgp")
                val invalid = composer.changedInstance(editor)
                val remembered = composer.rememberedValue()
                val onChange = (if (invalid || remembered == Composer.Empty) {
                    // The picker's chosen value is written into navSelectedColor on the config
                    // supplied by edit.
                    val created: (Long) -> Unit = { c: Long -> editor.edit { current: SerializableThemeConfig -> current.copy(navSelectedColor = c) } }
                    composer.updateRememberedValue(created)
                    created
                } else {
                    remembered
                }) as (Long) -> Unit
                composer.endReplaceGroup()
                onChange
            }
            ColorPickerButton("导航·选中色", navSelectedColor, null, navSelectedColorUnset, onNavSelectedColorReset, onNavSelectedColorChange, composer, 6, 4)
            val navUnselectedColor: Long = cfg.navUnselectedColor
            // The unselected-item color is the last resettable row, and its flag is computed the
            // same way.
            val navUnselectedColorUnset: Boolean = cfg.navUnselectedColor == 0L
            val onNavUnselectedColorReset = run {
                composer.startReplaceGroup(-2015449657)
                sourceInformation(composer, "CC(remember):SettingsScreen.kt#9igjgp")
                val invalid = composer.changedInstance(editor)
                val remembered = composer.rememberedValue()
                val onReset = (if (invalid || remembered == Composer.Empty) {
                    val created: () -> Unit = { editor.edit { current: SerializableThemeConfig -> current.copy(navUnselectedColor = 0L) } }
                    composer.updateRememberedValue(created)
                    created
                } else {
                    remembered
                }) as () -> Unit
                composer.endReplaceGroup()
                onReset
            }
            val onNavUnselectedColorChange = run {
                composer.startReplaceGroup(-2015448117)
                sourceInformation(composer, "CC(remember):SettingsScreen.kt#9igjgp")
                val invalid = composer.changedInstance(editor)
                val remembered = composer.rememberedValue()
                val onChange = (if (invalid || remembered == Composer.Empty) {
                    // Last callback group. Any row added after it must still keep a fixed position
                    // so that earlier slots are not shifted.
                    val created: (Long) -> Unit = { c: Long -> editor.edit { current: SerializableThemeConfig -> current.copy(navUnselectedColor = c) } }
                    composer.updateRememberedValue(created)
                    created
                } else {
                    remembered
                }) as (Long) -> Unit
                composer.endReplaceGroup()
                onChange
            }
            ColorPickerButton("导航·未选中色", navUnselectedColor, null, navUnselectedColorUnset, onNavUnselectedColorReset, onNavUnselectedColorChange, composer, 6, 4)
            // Closes the trace section opened before the first row, only when tracing is active.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping jumps past every remembered slot of this group, so the stored callbacks
            // stay in place for the next composition that runs the body.
            composer.skipToGroupEnd()
        }
    }
}
