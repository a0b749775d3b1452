/*
 * Removes the item with the given id from the playback queue.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.AppContainer

internal suspend fun removeFromPlayerQueue(container: AppContainer, id: Long) {
    container.dramaRepository.removeQueueItem(id)
}
