/*
 * Emits one lazy-list item per avatar asset. Each item is an AssetAvatarThumb, marked selected
 * when its id matches profileAvatarAssetId.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.AssetEntity

internal fun LazyListScope.StatsDisplayThemeAvatarItems(
    container: AppContainer,
    cfg: com.brarinex.app.data.repository.SerializableThemeConfig,
    edit: (transform: (com.brarinex.app.data.repository.SerializableThemeConfig) -> com.brarinex.app.data.repository.SerializableThemeConfig) -> Unit,
    assets: List<AssetEntity>,
    requestDelete: (AssetEntity) -> Unit,
) {
    assets.forEach { asset ->
        item(key = "bg-${asset.id}") {
            AssetAvatarThumb(
                container = container,
                asset = asset,
                edit = edit,
                requestDelete = requestDelete,
                selected = cfg.profileAvatarAssetId == asset.id,
            )
        }
    }
}
