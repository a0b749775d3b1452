/*
 * Stores the twelve MiniPlayerControls arguments, which are the track text, playback state,
 * progress, duration, volume, the enabled flag and four callbacks, inside a composable (Composer,
 * Int) function. Invoking it replays the call with those stored values.
 */
package com.brarinex.app.ui.components

/** 重组时以捕获的参数重新调用 MiniPlayerControls。 */
private class MiniPlayerControlsRestart(
    private val title: String,
    private val subtitle: String,
    private val artist: String,
    private val isPlaying: Boolean,
    private val progress: Float,
    private val duration: Long,
    private val volume: Float,
    private val isEnabled: Boolean,
    private val onPrevious: () -> Unit,
    private val onPlayPause: () -> Unit,
    private val onNext: () -> Unit,
    private val onClose: () -> Unit,
    private val flags: Int,
    private val flags2: Int
) : @androidx.compose.runtime.Composable (androidx.compose.runtime.Composer, Int) -> Unit {
    /**
     * This matches the (Composer, Int) signature of the implemented type, and each value for the
     * call comes from a field captured at construction time.
     */
    @androidx.compose.runtime.Composable
    override fun invoke(composer: androidx.compose.runtime.Composer, changed: Int) {
        // Progress, duration and volume are passed on exactly as stored, and no range check
        // happens here.
        MiniPlayerControls(
            title = title,
            subtitle = subtitle,
            artist = artist,
            isPlaying = isPlaying,
            progress = progress,
            duration = duration,
            volume = volume,
            isEnabled = isEnabled,
            onPrevious = onPrevious,
            onPlayPause = onPlayPause,
            onNext = onNext,
            onClose = onClose
        )
    }
}
