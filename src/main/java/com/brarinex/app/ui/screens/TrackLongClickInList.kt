/*
 * List long-click handler bound to one track and the shared selection state, usable as a
 * no-argument lambda.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.brarinex.app.data.db.TrackEntity

internal class TrackLongClickInList(
    private val track: TrackEntity,
    private val selected: SnapshotStateList<Long>,
    private val selecting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Uses the same trackOnLongClick as the grid handler.
        trackOnLongClick(track = track, selected = selected, selecting = selecting)
    }
}
