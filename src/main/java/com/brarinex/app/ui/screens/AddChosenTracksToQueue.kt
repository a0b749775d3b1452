/*
 * Queues every chosen track under one work through the repository, one suspending call at a time
 * in list order; an empty list queues nothing.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.db.TrackEntity
import com.brarinex.app.data.repository.DramaRepository

internal class AddChosenTracksToQueue(
    private val chosen: List<TrackEntity>,
    private val repository: DramaRepository,
    private val workId: Long,
) {
    suspend operator fun invoke() {
        chosen.forEach { repository.addToQueue(workId, it.id, it.title) }
    }
}
