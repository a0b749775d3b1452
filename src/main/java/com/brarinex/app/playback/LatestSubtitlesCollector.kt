/*
 * Stores each emitted subtitle list on the service, replacing the previous list rather than
 * merging into it.
 */
package com.brarinex.app.playback

import com.brarinex.app.data.db.SubtitleLineEntity
import kotlinx.coroutines.flow.FlowCollector

internal class LatestSubtitlesCollector(private val service: PlaybackService) : FlowCollector<List<SubtitleLineEntity>> {
    override suspend fun emit(value: List<SubtitleLineEntity>) {
        service.latestSubtitles = value
    }
}
