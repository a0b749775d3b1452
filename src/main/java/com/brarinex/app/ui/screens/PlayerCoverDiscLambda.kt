package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composer
import com.brarinex.app.model.PlayerLayoutMode

// Holds the captured values of a composable lambda and forwards them on invocation.
class PlayerCoverDiscLambda(
    @JvmField val `f$0`: PlayerLayoutMode,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Float,
    @JvmField val `f$5`: Function0<Unit>,
    @JvmField val `f$6`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * f$2 and f$3 are both String, so swapping them compiles. A composer that is not a Composer,
     * or a changed that is not an Int, makes the cast throw.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? =
        composeCoverDisc(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, composer as Composer, changed as Int)
}
