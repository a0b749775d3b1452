/*
 * Saves a work's x and y position through the repository's updateWorkPosition.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.repository.DramaRepository

internal suspend fun saveWorkPosition(repository: DramaRepository, id: Long, x: Float, y: Float) = repository.updateWorkPosition(id, x, y)
