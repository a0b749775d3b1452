/*
 * Copies Media3 player events into Compose state holders owned by the caller, one callback per
 * value: current media id, playing flag, playback speed and repeat mode.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player

internal class PlayerScreenListener(
    private val currentMediaId: MutableState<Long?>,
    private val isPlaying: MutableState<Boolean>,
    private val playbackSpeed: MutableState<Float>,
    private val repeatMode: MutableState<Int>
) : Player.Listener {
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // A null item or a non-numeric media id stores null.
        currentMediaId.value = mediaItem?.mediaId?.toLongOrNull()
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        // The raw speed goes through normalizePlaybackSpeed before being stored.
        playbackSpeed.value = normalizePlaybackSpeed(playbackParameters.speed)
    }

    override fun onRepeatModeChanged(mode: Int) {
        repeatMode.value = mode
    }
}
