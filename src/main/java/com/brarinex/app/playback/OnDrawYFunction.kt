package com.brarinex.app.playback

/**
 * Binds scale and button so onDrawY can be passed as a one-argument function.
 */
internal class OnDrawYFunction(
    private val scale: Float,
    private val button: PlaybackService.OverlayIconButton
) : Function1<Float, Float> {
    override fun invoke(p1: Float): Float = onDrawY(scale, button, p1)
}
