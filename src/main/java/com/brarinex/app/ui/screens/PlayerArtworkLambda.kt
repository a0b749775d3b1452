/*
 * Stores nine values at construction and, when called with a Composer and an Int, hands all nine
 * plus those two to composePlayerArtwork, so every call reuses the same captured artwork
 * arguments.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.brarinex.app.model.PlayerLayoutMode

// Holds the captured values of a composable lambda and forwards them on invocation.
class PlayerArtworkLambda(
    @JvmField val `f$0`: PlayerLayoutMode,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: String,
    @JvmField val `f$5`: String,
    @JvmField val `f$6`: Modifier,
    @JvmField val `f$7`: Function0<Unit>,
    @JvmField val `f$8`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * A caller that passes anything other than a Composer, or a null or non-Int second argument,
     * gets a cast exception before composePlayerArtwork runs.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? =
        composePlayerArtwork(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, composer as Composer, changed as Int)
}
