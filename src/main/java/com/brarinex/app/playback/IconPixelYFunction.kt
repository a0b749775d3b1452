package com.brarinex.app.playback

/**
 * Binds scale and button so iconPixelY can be passed as a one-argument function.
 */
internal class IconPixelYFunction(
    private val scale: Float,
    private val button: PlaybackService.OverlayIconButton
) : Function1<Float, Float> {
    override fun invoke(y: Float): Float = iconPixelY(scale, button, y)
}
