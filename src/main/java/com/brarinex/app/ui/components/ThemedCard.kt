/*
 * Draws translucent "glass" cards on top of Material3 Card. An opacity value is clamped into an
 * alpha band and applied to the theme surface color. That color is paired with a one-dp white
 * border whose strength depends on whether the theme background is dark. GlassCard and
 * GlassCardLong share the same shape, zero resting elevation, container color and border, and
 * differ only in how clicks are wired.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

/**
 * Any nonzero opacity is mapped into this band, so a glass card is never nearly invisible and
 * never fully opaque.
 */
private const val MinGlassAlpha = 0.18f
private const val MaxGlassAlpha = 0.72f

/** Zero opacity stays fully transparent; anything else is clamped to the glass alpha range. */
fun glassSurfaceAlpha(opacity: Float): Float {
    val clamped = opacity.coerceIn(0f, 1f)
    // Only an input at or below zero stays fully transparent; for example 0.05 becomes 0.18, 0.5
    // stays 0.5, and 0.9 or 3.0 becomes 0.72.
    return if (clamped <= 0f) 0f else clamped.coerceIn(MinGlassAlpha, MaxGlassAlpha)
}

/** Translucent container color: the base (surface) color at the glass alpha. */
@Composable
fun glassContainerColor(opacity: Float, base: Color = MaterialTheme.colorScheme.surface): Color =
    base.copy(alpha = glassSurfaceAlpha(opacity))

@Composable
fun glassBorderStroke(): BorderStroke {
    val background = MaterialTheme.colorScheme.background
    // A background luminance below 0.45 counts as dark and gets a faint 0.22-alpha white edge.
    // Lighter backgrounds get 0.72 alpha so the white edge stays visible.
    val isDark = background.luminance() < 0.45f
    return BorderStroke(1.dp, Color.White.copy(alpha = if (isDark) 0.22f else 0.72f))
}

/**
 * Shared by both card variants so that clickable and long-press cards have the same corners.
 */
val GlassCardShape = RoundedCornerShape(8.dp)

/** Card with a translucent container and a faint rounded border. */
@Composable
fun GlassCard(
    opacity: Float,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = CardDefaults.cardColors(containerColor = glassContainerColor(opacity))
    val elevation = CardDefaults.cardElevation(defaultElevation = 0.dp, pressedElevation = 1.dp)
    val border = glassBorderStroke()
    // Material3 has separate clickable and plain Card overloads, so a null onClick selects the
    // plain one and the card takes no clicks.
    if (onClick != null) {
        Card(
            onClick = onClick,
            modifier = modifier,
            shape = GlassCardShape,
            colors = colors,
            elevation = elevation,
            border = border,
            content = content
        )
    } else {
        Card(
            modifier = modifier,
            shape = GlassCardShape,
            colors = colors,
            elevation = elevation,
            border = border,
            content = content
        )
    }
}

/** Long-press capable variant. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GlassCardLong(
    opacity: Float,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // Clicks and long presses are attached through combinedClickable, appended after the caller's
    // modifier, and the Card overload without onClick is used.
    Card(
        modifier = modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
        shape = GlassCardShape,
        colors = CardDefaults.cardColors(containerColor = glassContainerColor(opacity)),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp, pressedElevation = 1.dp),
        border = glassBorderStroke(),
        content = content
    )
}
