package com.brarinex.app.playback

/**
 * Binds scale and button so onDrawX can be passed as a one-argument function.
 */
internal class OnDrawXFunction(
    private val scale: Float,
    private val button: PlaybackService.OverlayIconButton
) : Function1<Float, Float> {
    override fun invoke(p1: Float): Float = onDrawX(scale, button, p1)
}
