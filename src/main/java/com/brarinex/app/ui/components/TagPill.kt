/*
 * Draws a tag name as a small rounded pill whose look comes from the style key run through
 * TagPillStyles.normalize. A null color falls back to the theme's primary color, and a blank style
 * is treated as Soft. Style decides three things together: the background or border, the text
 * color and the font weight. An icon, when one is given, is shown instead of the "#" prefix.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
fun TagPillView(
    name: String,
    color: Long?,
    iconUri: String? = null,
    style: String = "",
    modifier: Modifier = Modifier
) {
    val c = color?.let { Color(it) } ?: MaterialTheme.colorScheme.primary
    val shape = RoundedCornerShape(8.dp)
    val container: Modifier = when (TagPillStyles.normalize(style)) {
        TagPillStyles.FILLED -> Modifier.background(c, shape)
        TagPillStyles.OUTLINE -> Modifier.border(1.5.dp, c, shape)
        TagPillStyles.TEXT -> Modifier
        else -> Modifier.background(c.copy(alpha = 0.14f), shape)
    }
    // Filled text picks black or white for contrast, so a color with luminance 0.7 gets black
    // text. Every other style draws the text in the pill color itself.
    val textColor = if (TagPillStyles.normalize(style) == TagPillStyles.FILLED)
        (if (c.luminance() > 0.5f) Color.Black else Color.White) else c

    Row(
        modifier
            .clip(shape)
            .then(container)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (iconUri != null) {
            AsyncImage(model = iconUri, contentDescription = null, modifier = Modifier.size(16.dp).clip(RoundedCornerShape(4.dp)), contentScale = ContentScale.Crop)
            Spacer(Modifier.size(4.dp))
        }
        // The "#" prefix appears only when there is no icon.
        Text(if (iconUri != null) name else "# $name", color = textColor, fontWeight = if (TagPillStyles.normalize(style) == TagPillStyles.FILLED) FontWeight.SemiBold else FontWeight.Normal, style = MaterialTheme.typography.labelSmall)
    }
}
