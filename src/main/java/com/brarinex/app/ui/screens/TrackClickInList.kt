/*
 * List click handler bound to one track and the shared selection state, usable wherever a
 * no-argument lambda is expected.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.brarinex.app.data.db.TrackEntity

internal class TrackClickInList(
    private val track: TrackEntity,
    private val onTrackClick: (Long) -> Unit,
    private val selecting: MutableState<Boolean>,
    private val selected: SnapshotStateList<Long>,
) : () -> Unit {
    override fun invoke() {
        // Delegates to trackOnClick, which the grid handler shares.
        trackOnClick(track = track, onTrackClick = onTrackClick, selecting = selecting, selected = selected)
    }
}
