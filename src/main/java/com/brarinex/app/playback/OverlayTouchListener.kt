/*
 * Moves the overlay window by finger drag. The down event records where the window and the finger
 * started. Each move places the window at that start plus the finger's total travel, rather than
 * adding up per-move steps. The up event fires a click only if no move passed the threshold.
 */
package com.brarinex.app.playback

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

// Drags the overlay unless it is locked; a touch without movement counts as a click
internal class OverlayTouchListener(
    private val params: WindowManager.LayoutParams,
    private val service: PlaybackService
) : View.OnTouchListener {
    private var startX = 0
    private var startY = 0
    private var touchX = 0f
    private var touchY = 0f
    private var moved = false

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = params.x
                startY = params.y
                touchX = event.rawX
                touchY = event.rawY
                moved = false
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaX = (event.rawX - touchX).toInt()
                val deltaY = (event.rawY - touchY).toInt()
                // Travel beyond service.dp(6) on either axis from the down point marks a drag, but
                // the window still follows the finger below that threshold.
                if (kotlin.math.abs(deltaX) > service.dp(6) || kotlin.math.abs(deltaY) > service.dp(6)) {
                    moved = true
                }
                if (!service.overlayStyle.locked) {
                    params.x = startX + deltaX
                    params.y = startY + deltaY
                    runCatching { service.windowManager.updateViewLayout(view, params) }
                }
            }
            MotionEvent.ACTION_UP -> if (!moved) view.performClick()
        }
        // Consumes every event so the view keeps receiving the rest of the gesture.
        return true
    }
}
