/*
 * Handles each drag movement of one grid item. It adds the pointer delta to the shared drag offset
 * and hands the state to reorderAround. When the dragged item's center nears a viewport edge, it
 * scrolls the grid by 24 pixels. dragOffset and ordered are the same states that the start, end
 * and graphics-layer handlers read and write.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.brarinex.app.data.db.DramaWorkEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShelfGridDragChange(
    private val work: DramaWorkEntity,
    private val gridState: LazyGridState,
    private val reorderScope: CoroutineScope,
    private val dragOffset: MutableState<Offset>,
    private val ordered: MutableState<List<DramaWorkEntity>>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, amount: Offset) {
        // Consuming the change stops other pointer handlers from also acting on this movement.
        change.consume()
        // The offset builds up from the drag start, so it is the total movement rather than the
        // last step.
        dragOffset.value = dragOffset.value + amount
        reorderAround(gridState, dragOffset, ordered, work)
        val draggedInfo = gridState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == work.id }
        if (draggedInfo != null) {
            // Auto-scroll while the dragged item's center is near the top or bottom edge of the viewport.
            val centerY = draggedInfo.offset.y + draggedInfo.size.height / 2f + dragOffset.value.y
            // For an item 200 px tall the hot zone is 150 px, so a center within 150 px of either
            // viewport edge triggers a scroll.
            val hotZone = draggedInfo.size.height * 0.75f
            val scrollAmount = when {
                centerY < gridState.layoutInfo.viewportStartOffset + hotZone -> -24f
                centerY > gridState.layoutInfo.viewportEndOffset - hotZone -> 24f
                else -> 0f
            }
            if (scrollAmount != 0f) {
                // scrollBy suspends and this callback does not, so the scroll is launched in
                // reorderScope; each movement event in the zone launches one more 24 px scroll.
                reorderScope.launch {
                    gridState.scrollBy(scrollAmount)
                }
            }
        }
    }
}
