/*
 * Adds the "no frame" choice to the frame list. It shows as selected while profileFrameAssetId is
 * null, and selecting it sets that field back to null, which drops any chosen frame asset.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.StatsDisplayNoFrameItem(
    cfg: com.brarinex.app.data.repository.SerializableThemeConfig,
    edit: (transform: (com.brarinex.app.data.repository.SerializableThemeConfig) -> com.brarinex.app.data.repository.SerializableThemeConfig) -> Unit,
) {
    BgThumb(
        previewBitmap = null,
        label = "无",
        selected = cfg.profileFrameAssetId == null,
        onSelect = { edit { it.copy(profileFrameAssetId = null) } },
    )
}
