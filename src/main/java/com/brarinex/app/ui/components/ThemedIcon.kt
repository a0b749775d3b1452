/*
 * Chooses and draws an image for a named icon slot from the applied theme configuration, falling
 * back to a Material vector icon. Each slot maps to a list of asset ids. When randomization is on,
 * a pool is taken either globally or per slot and indexed by the slot's hash mixed with the
 * shuffle seed, so a given seed always yields the same pick. The chosen id is looked up in the
 * asset list, and its URI is loaded with Coil.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.brarinex.app.data.db.AssetEntity
import com.brarinex.app.data.repository.AppliedTheme

/**
 * Renders a themed icon for a logical [slot]: the assigned custom icon (or one
 * picked from the assigned pool by the shuffle seed when randomized), otherwise
 * the supplied Material [fallback].
 */
@Composable
fun ThemedIcon(
    slot: String,
    fallback: ImageVector,
    contentDescription: String?,
    applied: AppliedTheme,
    assets: List<AssetEntity>,
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalContentColor.current
) {
    val cfg = applied.config
    val ids = cfg.iconAssetMap[slot]
    // Without randomization, or with an empty pool, only the first assigned id for the slot is
    // used.
    val fixed = ids?.firstOrNull()
    val chosenId = if (cfg.randomizeIcons) {
        val pool = if (cfg.iconRandomMode == "Global") {
            val global = cfg.iconAssetMap[IconSlots.GLOBAL_POOL] ?: emptyList()
            // If the global pool is missing or empty, the code falls back to every id assigned to
            // any slot, with duplicates removed.
            global.ifEmpty { cfg.iconAssetMap.values.flatten().distinct() }
        } else {
            cfg.iconAssetMap[slot] ?: emptyList()
        }
        if (pool.isNotEmpty()) {
            // mod, unlike %, never returns a negative value, so a negative hash still gives a
            // valid index; for example, -7 with a pool of 3 gives 2.
            val idx = (slot.hashCode() xor cfg.iconShuffleSeed).mod(pool.size)
            pool[idx]
        } else {
            fixed
        }
    } else {
        fixed
    }
    // An id with no matching asset, or a missing URI, leads to the fallback icon.
    val uri = chosenId?.let { id -> assets.find { it.id == id }?.uri }
    if (uri != null) {
        AsyncImage(
            model = uri,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = ContentScale.Fit
        )
    } else {
        Icon(fallback, contentDescription, modifier = modifier, tint = tint)
    }
}
