/*
 * Stores one set of MiniPlayerBar arguments inside a composable (Composer, Int) function, so the
 * same call can be replayed later with the captured values.
 */
package com.brarinex.app.ui.components

/** 重组时以捕获的参数重新调用 MiniPlayerBar。 */
private class MiniPlayerBarRestart(
    private val title: String,
    private val isPlaying: Boolean,
    private val accent: androidx.compose.ui.graphics.Color,
    private val elevation: Float,
    private val onPrevious: () -> Unit,
    private val onPlayPause: () -> Unit,
    private val onNext: () -> Unit,
    private val flags: Int
) : @androidx.compose.runtime.Composable (androidx.compose.runtime.Composer, Int) -> Unit {
    /**
     * This matches the (Composer, Int) signature of the implemented function type, and the call
     * below takes its values only from the stored fields.
     */
    @androidx.compose.runtime.Composable
    override fun invoke(composer: androidx.compose.runtime.Composer, changed: Int) {
        // Named arguments tie each field to its parameter, so reordering the constructor cannot
        // swap values such as the three callbacks.
        MiniPlayerBar(
            title = title,
            isPlaying = isPlaying,
            accent = accent,
            elevation = elevation,
            onPrevious = onPrevious,
            onPlayPause = onPlayPause,
            onNext = onNext
        )
    }
}
