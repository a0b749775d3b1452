/*
 * Ties a player listener to a Compose DisposableEffect, so the listener is detached from the
 * player when the effect leaves composition.
 */
package com.brarinex.app.ui.components

class MiniPlayerDisposeResult(
    private val controller: androidx.media3.common.Player,
    private val listener: MiniPlayerListener
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        controller.removeListener(listener)
    }
}
