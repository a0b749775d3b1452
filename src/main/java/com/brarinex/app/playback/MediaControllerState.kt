/*
 * Turns stored tracks into Media3 media items and gives composables a MediaController connected to
 * PlaybackService. Each item carries its work and track ids in metadata extras under the two EXTRA
 * keys. The controller is built asynchronously, stays null until the connection completes, and is
 * released when the composable leaves composition.
 */
package com.brarinex.app.playback

import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.brarinex.app.data.db.TrackEntity

const val EXTRA_WORK_ID = "workId"
const val EXTRA_TRACK_ID = "trackId"

fun TrackEntity.toMediaItem(workId: Long, workCoverUri: String?): MediaItem {
    // The track's own cover comes first and the work cover is the fallback; with neither, no
    // artwork URI is set.
    val cover = coverUri ?: workCoverUri
    val md =
        MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(cv.ifBlank { null })
            .apply { cover?.let { setArtworkUri(Uri.parse(it)) } }
            .setExtras(
                Bundle().apply {
                    putLong(EXTRA_WORK_ID, workId)
                    putLong(EXTRA_TRACK_ID, id)
                },
            )
            .build()
    return MediaItem.Builder()
        .setMediaId(id.toString())
        .setUri(audioUri)
        .setMediaMetadata(md)
        .build()
}

@Composable
fun rememberMediaController(): MediaController? {
    val context = LocalContext.current
    var controller by remember { mutableStateOf<MediaController?>(null) }
    // Keyed on Unit, so the connection is built once per entry into composition, not on each
    // recomposition.
    DisposableEffect(Unit) {
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        future.addListener(
            { runCatching { controller = future.get() } },
            ContextCompat.getMainExecutor(context),
        )
        onDispose {
            controller = null
            MediaController.releaseFuture(future)
        }
    }
    return controller
}
