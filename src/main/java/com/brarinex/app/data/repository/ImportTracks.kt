/*
 * Appends audio URIs to a work as tracks ordered after its current tracks. Each track is titled
 * from its display name without the extension, or from a numbered fallback. Returns the count
 * added.
 */
package com.brarinex.app.data.repository

import android.content.Intent
import android.net.Uri

import com.brarinex.app.data.db.TrackEntity

suspend fun DramaRepository.importTracks(uris: List<Uri>, workId: Long): Int {
    if (uris.isEmpty()) return 0
    // With no existing tracks this starts at 0; if the highest sortOrder is 4, new tracks get 5, 6
    // and so on.
    var nextOrder = (dramaDao.getTracksForWork(workId).maxOfOrNull { it.sortOrder } ?: -1) + 1
    var added = 0
    for (uri in uris) {
        // A URI whose read permission cannot be persisted is still imported.
        runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        val title = queryDisplayName(uri)
        val (duration, artist) = probeAudio(uri)
        dramaDao.upsertTrack(
            TrackEntity(
                workId = workId,
                title = title?.substringBeforeLast('.') ?: "音轨 ${nextOrder + 1}",
                audioUri = uri.toString(),
                durationMillis = duration,
                sortOrder = nextOrder,
                cv = artist.orEmpty(),
            )
        )
        nextOrder++
        added++
    }
    return added
}
