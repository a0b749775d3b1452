/*
 * Resets one work's player background by storing null for that work id.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.AppContainer

internal suspend fun clearWorkPlayerBackground(container: AppContainer, workId: Long) {
    container.dramaRepository.updateWorkPlayerBackground(workId, null)
}
