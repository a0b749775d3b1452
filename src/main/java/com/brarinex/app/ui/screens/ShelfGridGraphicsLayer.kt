/*
 * Moves the dragged item by the accumulated drag offset and scales it to 104 percent on both axes,
 * so it follows the pointer and stands out.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class ShelfGridGraphicsLayer(
    private val dragOffset: MutableState<Offset>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationX = dragOffset.value.x
        graphicsLayer.translationY = dragOffset.value.y
        graphicsLayer.scaleX = 1.04f
        graphicsLayer.scaleY = 1.04f
    }
}
