/*
 * Keeps the nine arguments for composeGlowIconButton, among them a no-argument callback and a
 * nested function shaped like invoke itself, and replays them on each call with the Composer and
 * Int supplied at that moment.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Holds the captured values of a composable lambda and forwards them on invocation.
class PlayerGlowIconButtonLambda(
    @JvmField val `f$0`: Function0<Unit>,
    @JvmField val `f$1`: Long,
    @JvmField val `f$2`: Long,
    @JvmField val `f$3`: Modifier,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: Function2<Composer, Int, Unit>,
    @JvmField val `f$7`: Int,
    @JvmField val `f$8`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * All nine fields pass by position, so the field order here must match the parameter order of
     * composeGlowIconButton.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? =
        composeGlowIconButton(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, composer as Composer, changed as Int)
}
