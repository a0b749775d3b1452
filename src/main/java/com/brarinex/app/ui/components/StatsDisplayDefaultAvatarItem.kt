/*
 * Adds the fixed default choice to the avatar list. Selecting it clears profileAvatarAssetId, and
 * it shows as selected whenever no avatar asset is chosen, so null means the default avatar.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.StatsDisplayDefaultAvatarItem(
    cfg: com.brarinex.app.data.repository.SerializableThemeConfig,
    edit: (transform: (com.brarinex.app.data.repository.SerializableThemeConfig) -> com.brarinex.app.data.repository.SerializableThemeConfig) -> Unit,
) {
    BgThumb(
        previewBitmap = null,
        label = "默认",
        selected = cfg.profileAvatarAssetId == null,
        onSelect = { edit { it.copy(profileAvatarAssetId = null) } },
    )
}
