/*
 * Finishes a drag. The ids are read from ordered before the drag state is cleared, and then they
 * are passed to onReorder as the new order.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.brarinex.app.data.db.DramaWorkEntity

internal class ShelfGridDragEnd(
    private val onReorder: (List<Long>) -> Unit,
    private val ordered: MutableState<List<DramaWorkEntity>>,
    private val draggingId: MutableState<Long?>,
    private val dragOffset: MutableState<Offset>,
) : () -> Unit {
    override fun invoke() {
        val ids = ordered.value.map { it.id }
        draggingId.value = null
        dragOffset.value = Offset.Zero
        onReorder(ids)
    }
}
