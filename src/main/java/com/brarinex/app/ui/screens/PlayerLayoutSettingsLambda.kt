/*
 * Carries a SerializableThemeConfig, an untyped one-argument callback, two strings, a Float, nine
 * no-argument callbacks and two Ints into composeLayoutSettings. Nothing is computed here: each
 * invoke passes the sixteen fields unchanged, adds the Composer and Int given to the call, and
 * returns the target's result as Any?.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composer
import com.brarinex.app.data.repository.SerializableThemeConfig

// Holds the captured values of a composable lambda and forwards them on invocation.
class PlayerLayoutSettingsLambda(
    @JvmField val `f$0`: SerializableThemeConfig,
    @JvmField val `f$1`: Function1<Any?, Unit>,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Function0<Unit>,
    @JvmField val `f$5`: Float,
    @JvmField val `f$6`: Function0<Unit>,
    @JvmField val `f$7`: Function0<Unit>,
    @JvmField val `f$8`: Function0<Unit>,
    @JvmField val `f$9`: Function0<Unit>,
    @JvmField val `f$10`: Function0<Unit>,
    @JvmField val `f$11`: Function0<Unit>,
    @JvmField val `f$12`: Function0<Unit>,
    @JvmField val `f$13`: Function0<Unit>,
    @JvmField val `f$14`: Int,
    @JvmField val `f$15`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Every field is a val, so repeated calls see identical captured values and only the two call
     * arguments vary.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? =
        composeLayoutSettings(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, composer as Composer, changed as Int)
}
