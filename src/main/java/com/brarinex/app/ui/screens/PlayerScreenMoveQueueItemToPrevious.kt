/*
 * Moves a queue item one step earlier by passing an offset of -1.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.AppContainer

internal suspend fun moveQueueItemToPrevious(container: AppContainer, id: Long) {
    container.dramaRepository.moveQueueItem(id, -1)
}
