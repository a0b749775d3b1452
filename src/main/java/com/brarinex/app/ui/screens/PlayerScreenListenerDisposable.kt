/*
 * An effect result that, on dispose, removes the given listener from the media controller so it
 * stops receiving player events.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.session.MediaController

internal class PlayerScreenListenerDisposable(
    private val controller: MediaController,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        controller.removeListener(listener)
    }
}
