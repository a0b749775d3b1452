/*
 * Draws a small round close button that passes its asset to requestDelete on tap; it deletes
 * nothing itself, so confirming and deleting are up to the caller.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brarinex.app.data.db.AssetEntity

@Composable
internal fun AssetDeleteBadge(
    asset: AssetEntity,
    requestDelete: (AssetEntity) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background and clickable, so both the dark fill at 55% alpha and the touch
    // ripple stay inside the 24dp circle.
    Box(
        modifier = modifier
            .size(24.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable { requestDelete(asset) },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Default.Close,
            contentDescription = "删除素材",
            tint = Color.White,
            modifier = Modifier.size(14.dp),
        )
    }
}
