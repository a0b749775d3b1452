/*
 * Click handler that marks one track as the current action target by storing it in shared state.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.MutableState

import com.brarinex.app.data.db.TrackEntity

internal class TrackActionInList(
    private val track: TrackEntity,
    private val actionTrack: MutableState<TrackEntity?>,
) : () -> Unit {
    override fun invoke() {
        actionTrack.value = track
    }
}
