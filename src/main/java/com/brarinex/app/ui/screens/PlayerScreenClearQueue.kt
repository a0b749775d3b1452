/*
 * Empties the drama repository's playback queue; must be called from a coroutine.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.AppContainer

internal suspend fun clearPlaybackQueue(container: AppContainer) {
    container.dramaRepository.clearQueue()
}
