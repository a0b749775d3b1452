/*
 * Holds a Boolean, two Longs, an AppliedTheme, an untyped list, a Float, a no-argument callback
 * and an Int. It feeds them to composePlayPauseButton together with each call's Composer and Int.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composer
import com.brarinex.app.data.repository.AppliedTheme

// Holds the captured values of a composable lambda and forwards them on invocation.
class PlayerPlayPauseButtonLambda(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: Long,
    @JvmField val `f$2`: Long,
    @JvmField val `f$3`: AppliedTheme,
    @JvmField val `f$4`: List<*>,
    @JvmField val `f$5`: Float,
    @JvmField val `f$6`: Function0<Unit>,
    @JvmField val `f$7`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The list is typed List<*>, so this class never reads its elements and leaves their type to
     * composePlayPauseButton.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? =
        composePlayPauseButton(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, composer as Composer, changed as Int)
}
