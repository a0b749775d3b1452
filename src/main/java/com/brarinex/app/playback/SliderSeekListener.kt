/*
 * Forwards slider changes to two callbacks: a preview on each user drag step, and a commit with
 * the final position once the touch ends.
 */
package com.brarinex.app.playback

import android.widget.SeekBar

internal class SliderSeekListener(
    private val onPreview: (Int) -> Unit,
    private val onCommit: (Int) -> Unit,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            onPreview(progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

    /**
     * Commits on release whether or not the user moved the thumb, so a plain tap still reports the
     * current progress.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        onCommit(seekBar.progress)
    }
}
