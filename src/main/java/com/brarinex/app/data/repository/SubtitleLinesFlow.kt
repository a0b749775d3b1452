package com.brarinex.app.data.repository

import com.brarinex.app.data.db.SubtitleLineEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubtitleLinesFlow(
    private val upstream: Flow<List<SubtitleLineEntity>>,
    private val repository: DramaRepository,
    private val trackId: Long,
) : Flow<List<SubtitleLineEntity>> {
    /**
     * Each upstream list maps to one emission; the fallback is queried again on every empty list,
     * not cached.
     */
    override suspend fun collect(collector: FlowCollector<List<SubtitleLineEntity>>) {
        upstream.collect { lines ->
            // An empty list is read again from the same track's AutoAsr files, in line order
            collector.emit(lines.ifEmpty { repository.subtitleDao.getLatestAvailableSubtitles(trackId).sortedBy { it.lineIndex } })
        }
    }
}
