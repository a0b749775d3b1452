/*
 * For each upstream list of WorkFirstTrack rows, emits a map from workId to trackId.
 */
package com.brarinex.app.data.repository

import com.brarinex.app.data.db.WorkFirstTrack

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WorkFirstTrackIdsFlow(
    private val upstream: Flow<List<WorkFirstTrack>>,
) : Flow<Map<Long, Long>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, Long>>) {
        // If a workId repeats, associate keeps the later row's trackId.
        upstream.collect { rows -> collector.emit(rows.associate { it.workId to it.trackId }) }
    }
}
