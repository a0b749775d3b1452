/*
 * Pairs a SubtitleLineEntity with the values composeRubyLineText takes: a Long, a Float, a
 * FontWeight, five Booleans, a FontFamily, a Modifier and three Ints. It replays them unchanged on
 * every invocation.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.brarinex.app.data.db.SubtitleLineEntity

// Holds the captured values of a composable lambda and forwards them on invocation.
class PlayerRubyLineTextLambda(
    @JvmField val `f$0`: SubtitleLineEntity,
    @JvmField val `f$1`: Long,
    @JvmField val `f$2`: Float,
    @JvmField val `f$3`: FontWeight,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: Boolean,
    @JvmField val `f$7`: Boolean,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: FontFamily,
    @JvmField val `f$10`: Modifier,
    @JvmField val `f$11`: Int,
    @JvmField val `f$12`: Int,
    @JvmField val `f$13`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Five Booleans sit in a row, so swapping two of them in the constructor or in this call still
     * compiles; their order must be checked by hand against composeRubyLineText.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? =
        composeRubyLineText(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, composer as Composer, changed as Int)
}
