/*
 * Shows one imported frame asset as a selectable thumbnail with a delete badge, like the avatar
 * thumbnail but decoding through Coil instead of BitmapFactory. Bytes come from the theme
 * repository, and Coil's shared image loader turns them into a drawable that becomes the preview.
 * Selecting the thumbnail writes this asset's id into profileFrameAssetId through edit.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.AssetEntity

@Composable
internal fun AssetFrameThumb(
    container: AppContainer,
    asset: AssetEntity,
    edit: (transform: (com.brarinex.app.data.repository.SerializableThemeConfig) -> com.brarinex.app.data.repository.SerializableThemeConfig) -> Unit,
    requestDelete: (AssetEntity) -> Unit,
    selected: Boolean,
    modifier: Modifier = Modifier,
) {
    // Keyed on id and uri. It stays null while loading, when no bytes come back, or when
    // Coil returns no image.
    val previewBitmap by
        produceState<ImageBitmap?>(initialValue = null, key1 = asset.id, key2 = asset.uri) {
            // The request asks for 360x360 with inexact precision, so Coil can downsample a large
            // file to about that size instead of decoding it in full. execute suspends inside the
            // produceState coroutine.
            value =
                container.themeRepository.getAssetBytes(asset)?.let { bytes ->
                    coil.request.ImageRequest
                        .Builder(container.appContext)
                        .data(bytes)
                        .size(360, 360)
                        .precision(coil.size.Precision.INEXACT)
                        .build()
                        .let { request ->
                            coil.Coil
                                .imageLoader(container.appContext)
                                .execute(request)
                                .drawable
                                ?.toBitmap()
                                ?.asImageBitmap()
                        }
                }
        }
    Box {
        BgThumb(
            previewBitmap = previewBitmap,
            label = asset.name.take(5),
            selected = selected,
            modifier = modifier,
            onSelect = {
                edit { it.copy(profileFrameAssetId = asset.id) }
            },
        )
        // Declared second in the Box, so it is drawn over the thumbnail's top-start corner.
        AssetDeleteBadge(
            asset = asset,
            requestDelete = requestDelete,
            modifier = Modifier.align(Alignment.TopStart),
        )
    }
}
