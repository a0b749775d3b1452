/*
 * A disposable effect result whose dispose does nothing, for effects needing no cleanup.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class PlayerScreenEmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
