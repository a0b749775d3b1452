/*
 * Copies player events into Compose state so that the current track id and the playing flag follow
 * the player.
 */
package com.brarinex.app.ui.components

class MiniPlayerListener internal constructor(
    private val trackId: androidx.compose.runtime.MutableState<Long?>,
    private val isPlaying: androidx.compose.runtime.MutableState<Boolean>
) : androidx.media3.common.Player.Listener {
    override fun onMediaItemTransition(mediaItem: androidx.media3.common.MediaItem?, reason: Int) {
        // A null item, or a media id that is not a decimal Long such as "abc", sets trackId to
        // null, while "42" gives 42.
        trackId.value = mediaItem?.mediaId?.toLongOrNull()
    }
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }
}
