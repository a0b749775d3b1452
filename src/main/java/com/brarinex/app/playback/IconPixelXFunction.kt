package com.brarinex.app.playback

/**
 * Binds scale and button so iconPixelX can be passed as a one-argument function.
 */
internal class IconPixelXFunction(
    private val scale: Float,
    private val button: PlaybackService.OverlayIconButton
) : Function1<Float, Float> {
    override fun invoke(x: Float): Float = iconPixelX(scale, button, x)
}
