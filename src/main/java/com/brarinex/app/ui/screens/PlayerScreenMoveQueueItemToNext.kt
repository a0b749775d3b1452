/*
 * Moves a queue item one step later by passing an offset of 1.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.AppContainer

internal suspend fun moveQueueItemToNext(container: AppContainer, id: Long) {
    container.dramaRepository.moveQueueItem(id, 1)
}
