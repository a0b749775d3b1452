/*
 * Resets the drag state on cancel: the dragging id becomes null and the offset zero, and no
 * reorder is reported, unlike the drag-end handler.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ShelfGridDragCancel(
    private val draggingId: MutableState<Long?>,
    private val dragOffset: MutableState<Offset>,
) : () -> Unit {
    override fun invoke() {
        draggingId.value = null
        dragOffset.value = Offset.Zero
    }
}
