/*
 * Holds three Booleans, an AppliedTheme, an untyped list, a Long, three no-argument callbacks and
 * an Int. It passes them with each call's Composer and Int to composeTransportRow.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composer
import com.brarinex.app.data.repository.AppliedTheme

// Holds the captured values of a composable lambda and forwards them on invocation.
class PlayerTransportRowLambda(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: AppliedTheme,
    @JvmField val `f$4`: List<*>,
    @JvmField val `f$5`: Long,
    @JvmField val `f$6`: Function0<Unit>,
    @JvmField val `f$7`: Function0<Unit>,
    @JvmField val `f$8`: Function0<Unit>,
    @JvmField val `f$9`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Returns whatever composeTransportRow returns, typed as Any? so that the class fits
     * Function2<Any?, Any?, Any?>.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? =
        composeTransportRow(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, composer as Composer, changed as Int)
}
