/*
 * Renders one picker tile: a 72 dp column holding a 64 dp rounded image box and an optional
 * one-line caption. Both the image source and the tap action are chosen by a fallback order, and
 * nothing is loaded or stored here beyond what the caller passes in.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File

/**
 * The clip and the border share this shape, so the ring follows the same corners as the image.
 */
private val ThumbShape = RoundedCornerShape(10.dp)

/**
 * A square image tile with a caption: shows [previewBitmap], else the stored image at [uri], else
 * [placeholder]; [selected] draws a primary ring and [loading] a spinner. A tap runs [onClick]
 * (an action on the image already set), else [onPick] (choose an image), else [onSelect].
 */
@Composable
fun BgThumb(
    previewBitmap: ImageBitmap? = null,
    label: String? = null,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    uri: String? = null,
    placeholder: String? = null,
    loading: Boolean = false,
    onClick: (() -> Unit)? = null,
    onPick: (() -> Unit)? = null,
    onSelect: () -> Unit = {},
) {
    Column(
        modifier.width(72.dp).clickable { (onClick ?: onPick ?: onSelect)() }.padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(64.dp)
                .clip(ThumbShape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .border(
                    if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else BorderStroke(1.dp, Color.White.copy(alpha = 0.4f)),
                    ThumbShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // With no bitmap, uri or placeholder, the box shows only its surfaceVariant
            // background. uri is treated as a local file path.
            when {
                previewBitmap != null -> Image(previewBitmap, label, Modifier.size(64.dp), contentScale = ContentScale.Crop)
                // The label doubles as the image's content description.
                uri != null -> AsyncImage(model = File(uri), contentDescription = label, modifier = Modifier.size(64.dp), contentScale = ContentScale.Crop)
                placeholder != null -> Text(placeholder, style = MaterialTheme.typography.bodySmall)
            }
            // Drawn after the image, so the spinner sits centred on top of it.
            if (loading) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        }
        if (label != null) {
            // Long captions are cut to one line with an ellipsis.
            Text(label, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
