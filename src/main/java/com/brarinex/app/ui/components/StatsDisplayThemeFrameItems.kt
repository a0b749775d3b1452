/*
 * Emits one lazy-list item per frame asset. Each item is an AssetFrameThumb, marked selected when
 * its id equals profileFrameAssetId.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.AssetEntity

internal fun LazyListScope.StatsDisplayThemeFrameItems(
    container: AppContainer,
    cfg: com.brarinex.app.data.repository.SerializableThemeConfig,
    edit: (transform: (com.brarinex.app.data.repository.SerializableThemeConfig) -> com.brarinex.app.data.repository.SerializableThemeConfig) -> Unit,
    assets: List<AssetEntity>,
    requestDelete: (AssetEntity) -> Unit,
) {
    assets.forEach { asset ->
        item(key = "fr-${asset.id}") {
            AssetFrameThumb(
                container = container,
                asset = asset,
                edit = edit,
                requestDelete = requestDelete,
                selected = cfg.profileFrameAssetId == asset.id,
            )
        }
    }
}
