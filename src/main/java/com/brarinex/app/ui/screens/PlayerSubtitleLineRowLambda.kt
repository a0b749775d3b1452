/*
 * Binds a SubtitleLineEntity, two strings, a nullable Int, further Int, Float, Long and Boolean
 * values, a FontFamily, a Modifier, an untyped one-argument callback and a no-argument callback
 * for composeSubtitleLineRow. The first twelve fields have the same types, in the same order, as
 * those of PlayerOtomeDialogLineLambda.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.brarinex.app.data.db.SubtitleLineEntity

// Holds the captured values of a composable lambda and forwards them on invocation.
class PlayerSubtitleLineRowLambda(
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
    @JvmField val `f$12`: Modifier,
    @JvmField val `f$13`: Function1<Any?, Unit>,
    @JvmField val `f$14`: Function0<Unit>,
    @JvmField val `f$15`: Int,
    @JvmField val `f$16`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * f$4 may be null and passes through as it is; only composer and changed are cast.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? =
        composeSubtitleLineRow(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, composer as Composer, changed as Int)
}
