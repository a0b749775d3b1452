/*
 * Collects the twenty-two arguments of composePlayerSettingsSheet, starting with a
 * PlayerSettingsSection and a SerializableThemeConfig. They also include an AppContainer, two
 * untyped one-argument callbacks and eleven no-argument callbacks. Invoke passes them by position,
 * appends the caller's Composer and Int, and returns the result of composePlayerSettingsSheet as
 * Any?.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composer
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.SerializableThemeConfig

// Holds the captured values of a composable lambda and forwards them on invocation.
class PlayerSettingsSheetLambda(
    @JvmField val `f$0`: PlayerSettingsSection,
    @JvmField val `f$1`: SerializableThemeConfig,
    @JvmField val `f$2`: Function1<Any?, Unit>,
    @JvmField val `f$3`: AppContainer,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Function0<Unit>,
    @JvmField val `f$6`: Float,
    @JvmField val `f$7`: Function1<Any?, Unit>,
    @JvmField val `f$8`: Function0<Unit>,
    @JvmField val `f$9`: Function0<Unit>,
    @JvmField val `f$10`: String,
    @JvmField val `f$11`: String,
    @JvmField val `f$12`: Function0<Unit>,
    @JvmField val `f$13`: Function0<Unit>,
    @JvmField val `f$14`: Function0<Unit>,
    @JvmField val `f$15`: Function0<Unit>,
    @JvmField val `f$16`: Function0<Unit>,
    @JvmField val `f$17`: Function0<Unit>,
    @JvmField val `f$18`: Function0<Unit>,
    @JvmField val `f$19`: Function0<Unit>,
    @JvmField val `f$20`: Int,
    @JvmField val `f$21`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The fields are vals fixed at construction, so showing a different section or config needs a
     * new instance; invoking this one again reuses the old values.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? =
        composePlayerSettingsSheet(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, composer as Composer, changed as Int)
}
