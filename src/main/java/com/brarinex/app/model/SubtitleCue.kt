/*
 * Pairs one subtitle line with optional timing and tests whether it covers a playback position.
 */
package com.brarinex.app.model

data class SubtitleCue(val index: Int, val startMillis: Long?, val endMillis: Long?, val text: String) {
    fun isActive(positionMillis: Long): Boolean {
        // A cue with no start never counts as active.
        val start = startMillis ?: return false
        // A missing end leaves the cue open until the end of playback.
        val end = endMillis ?: Long.MAX_VALUE
        // Both bounds are inclusive, so a cue from 1000 to 2000 matches position 2000.
        return positionMillis in start..end
    }
}
