/*
 * Attaches drag detection to one shelf item by handing detectDragGestures four callback objects
 * built from shared state. The dragged-id and offset states are passed to the start, end and
 * cancel handlers, and the offset to the drag handler. The ordered list reaches both the drag and
 * end handlers, so they act on the same list.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.brarinex.app.data.db.DramaWorkEntity
import kotlinx.coroutines.CoroutineScope

/**
 * Suspends for as long as detectDragGestures keeps listening on this pointer input scope.
 */
internal suspend fun PointerInputScope.shelfDragGestures(
    work: DramaWorkEntity,
    draggingId: MutableState<Long?>,
    dragOffset: MutableState<Offset>,
    onReorder: (List<Long>) -> Unit,
    ordered: MutableState<List<DramaWorkEntity>>,
    gridState: LazyGridState,
    reorderScope: CoroutineScope,
) = detectDragGestures(
    onDragStart = ShelfGridDragStart(work, draggingId, dragOffset),
    onDragEnd = ShelfGridDragEnd(onReorder, ordered, draggingId, dragOffset),
    onDragCancel = ShelfGridDragCancel(draggingId, dragOffset),
    onDrag = ShelfGridDragChange(work, gridState, reorderScope, dragOffset, ordered),
)
