/*
 * Captures a String, a Long, a Float, a FontWeight, two Booleans, a FontFamily, a Modifier and two
 * Ints for composeOutlinedText. It replays them on each call together with that call's Composer
 * and Int.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

// Holds the captured values of a composable lambda and forwards them on invocation.
class PlayerOutlinedTextLambda(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: Long,
    @JvmField val `f$2`: Float,
    @JvmField val `f$3`: FontWeight,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: FontFamily,
    @JvmField val `f$7`: Modifier,
    @JvmField val `f$8`: Int,
    @JvmField val `f$9`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The second argument is cast to Int, so null or any other type throws before
     * composeOutlinedText is reached.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? =
        composeOutlinedText(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, composer as Composer, changed as Int)
}
