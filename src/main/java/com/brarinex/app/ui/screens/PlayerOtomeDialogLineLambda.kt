/*
 * Binds a SubtitleLineEntity and twenty-five further values for composeOtomeDialogLine, so the
 * line can be drawn later from a two-argument call. Among them are a nullable Int, a FontFamily, a
 * Modifier, an untyped one-argument callback, a no-argument callback and two nested functions
 * shaped like invoke. Invoke forwards all twenty-six fields in declaration order, then the
 * Composer and Int it receives.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.brarinex.app.data.db.SubtitleLineEntity

// Holds the captured values of a composable lambda and forwards them on invocation.
class PlayerOtomeDialogLineLambda(
    @JvmField val `f$0`: SubtitleLineEntity,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: Int?,
    @JvmField val `f$5`: Int,
    @JvmField val `f$6`: Float,
    @JvmField val `f$7`: Long,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: Boolean,
    @JvmField val `f$10`: Boolean,
    @JvmField val `f$11`: FontFamily,
    @JvmField val `f$12`: String,
    @JvmField val `f$13`: Float,
    @JvmField val `f$14`: Boolean,
    @JvmField val `f$15`: Boolean,
    @JvmField val `f$16`: Float,
    @JvmField val `f$17`: Float,
    @JvmField val `f$18`: Modifier,
    @JvmField val `f$19`: Function1<Any?, Unit>,
    @JvmField val `f$20`: Function0<Unit>,
    @JvmField val `f$21`: Function2<Composer, Int, Unit>,
    @JvmField val `f$22`: Function2<Composer, Int, Unit>,
    @JvmField val `f$23`: Int,
    @JvmField val `f$24`: Int,
    @JvmField val `f$25`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Adding, removing or reordering a field means editing this call too. The compiler catches
     * type mismatches but not swaps among the many Boolean, Float or Int fields.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? =
        composeOtomeDialogLine(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, composer as Composer, changed as Int)
}
