/*
 * Holds five colors for a cover gradient, one per edge plus a center, with a fixed fallback
 * palette.
 */
package com.brarinex.app.ui.screens

import androidx.compose.ui.graphics.Color

internal data class CoverGradientColors(
    val top: Color,
    val right: Color,
    val bottom: Color,
    val left: Color,
    val center: Color,
) {
    companion object {
        /**
         * A fixed, fully opaque palette (alpha FF in each ARGB value) shared as a ready default
         * instance.
         */
        val Fallback = CoverGradientColors(
            top = Color(0xFF6F5B40),
            right = Color(0xFF283E4A),
            bottom = Color(0xFF071211),
            left = Color(0xFF1D332F),
            center = Color(0xFF4B5D55),
        )
    }
}
