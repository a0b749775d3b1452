/*
 * Shows one imported avatar asset as a selectable thumbnail with a delete badge. The preview bytes
 * come from the theme repository inside a produceState coroutine. Tapping the thumbnail hands edit
 * a transform that points the profile avatar at this asset, while the badge only passes the asset
 * to requestDelete.
 */
package com.brarinex.app.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.AssetEntity

@Composable
internal fun AssetAvatarThumb(
    container: AppContainer,
    asset: AssetEntity,
    edit: (transform: (com.brarinex.app.data.repository.SerializableThemeConfig) -> com.brarinex.app.data.repository.SerializableThemeConfig) -> Unit,
    requestDelete: (AssetEntity) -> Unit,
    selected: Boolean,
    modifier: Modifier = Modifier,
) {
    // Keyed on id and uri, so the preview reloads when either changes. It stays null while
    // loading or when no bytes come back.
    val previewBitmap by
        produceState<ImageBitmap?>(initialValue = null, key1 = asset.id, key2 = asset.uri) {
            val bytes = container.themeRepository.getAssetBytes(asset)
            // BitmapFactory returns null for bytes it cannot decode, so an unreadable file also
            // leaves the preview empty. The image is decoded at full size.
            value = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        }
    Box {
        BgThumb(
            previewBitmap = previewBitmap,
            label = asset.name.take(5),
            selected = selected,
            modifier = modifier,
            onSelect = {
                edit { it.copy(profileAvatarAssetId = asset.id) }
            },
        )
        AssetDeleteBadge(
            asset = asset,
            requestDelete = requestDelete,
            modifier = Modifier.align(Alignment.TopStart),
        )
    }
}
