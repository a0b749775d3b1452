/*
 * Keeps the twenty-five inputs of composeSubtitleArea: two untyped lists, a SubtitleLineEntity, an
 * Int, a SubtitleDisplayMode, two Floats, two Longs, a String, six Booleans, a FontFamily, a
 * Modifier, three untyped one-argument callbacks and four trailing Ints. On each call it forwards
 * them unchanged in declaration order, followed by the Composer and Int passed in.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.brarinex.app.data.db.SubtitleLineEntity
import com.brarinex.app.model.SubtitleDisplayMode

// Holds the captured values of a composable lambda and forwards them on invocation.
class PlayerSubtitleAreaLambda(
    @JvmField val `f$0`: List<*>,
    @JvmField val `f$1`: SubtitleLineEntity,
    @JvmField val `f$2`: Int,
    @JvmField val `f$3`: SubtitleDisplayMode,
    @JvmField val `f$4`: Float,
    @JvmField val `f$5`: Float,
    @JvmField val `f$6`: Long,
    @JvmField val `f$7`: Long,
    @JvmField val `f$8`: String,
    @JvmField val `f$9`: Boolean,
    @JvmField val `f$10`: Boolean,
    @JvmField val `f$11`: Boolean,
    @JvmField val `f$12`: Boolean,
    @JvmField val `f$13`: Boolean,
    @JvmField val `f$14`: FontFamily,
    @JvmField val `f$15`: Modifier,
    @JvmField val `f$16`: Function1<Any?, Unit>,
    @JvmField val `f$17`: Function1<Any?, Unit>,
    @JvmField val `f$18`: Boolean,
    @JvmField val `f$19`: List<*>,
    @JvmField val `f$20`: Function1<Any?, Unit>,
    @JvmField val `f$21`: Int,
    @JvmField val `f$22`: Int,
    @JvmField val `f$23`: Int,
    @JvmField val `f$24`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The fields are read first and the two casts run just before the call, so a wrong argument
     * type throws before composeSubtitleArea executes.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? =
        composeSubtitleArea(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, composer as Composer, changed as Int)
}
