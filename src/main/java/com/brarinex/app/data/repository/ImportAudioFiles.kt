/*
 * Imports picked audio URIs as works and tracks, placing new works after the highest existing
 * sortOrder.
 */
package com.brarinex.app.data.repository

import android.content.Intent
import android.net.Uri

import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.data.db.TrackEntity

internal suspend fun DramaRepository.importAudioFiles(uris: List<Uri>, groupTitle: String? = null): Int {
    if (uris.isEmpty()) return 0
    // With no works yet, base is -1, so the first new work gets sortOrder 0. If the maximum is 4,
    // new works get 5, 6 and so on.
    val base = dramaDao.getAllWorks().map { it.sortOrder }.maxOrNull() ?: -1

    if (groupTitle != null) {
        val title = groupTitle.ifBlank { "新建文件夹" }
        val workId = dramaDao.upsertWork(
            DramaWorkEntity(title = title, sortOrder = base + 1),
        )
        // With a group title, all URIs become tracks of one new work, and importTracks supplies
        // the returned count.
        return importTracks(uris, workId)
    }

    // Without a group title, every file becomes a work of its own with a single track.
    var offset = 1
    uris.forEach { uri ->
        runCatching {
            // If the read permission cannot be persisted, the failure is ignored and the file is
            // still imported.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // "song.mp3" becomes "song", and a missing or blank name gets a placeholder title.
        val name = queryDisplayName(uri)?.substringBeforeLast('.')?.takeIf { it.isNotBlank() } ?: "未命名音频"
        val (duration, artist) = probeAudio(uri)
        val workId = dramaDao.upsertWork(
            DramaWorkEntity(title = name, cv = artist.orEmpty(), sortOrder = base + offset),
        )
        dramaDao.upsertTrack(
            TrackEntity(workId = workId, title = name, cv = artist.orEmpty(), audioUri = uri.toString(), durationMillis = duration),
        )
        offset++
    }
    // Returns the number of URIs given, whatever each probe found.
    return uris.size
}
