/*
 * Starts a drag on one item by storing its id and zeroing the offset, so movement from an earlier
 * drag does not carry over.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.brarinex.app.data.db.DramaWorkEntity

internal class ShelfGridDragStart(
    private val work: DramaWorkEntity,
    private val draggingId: MutableState<Long?>,
    private val dragOffset: MutableState<Offset>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        draggingId.value = work.id
        dragOffset.value = Offset.Zero
    }
}
