/*
 * Draws the thumbnail for having no background, with no preview image. It shows as selected when
 * the config has no background assets, and clicking it clears them through the editor.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.components.BgThumb
import com.brarinex.app.ui.components.ThemeEditor

@Composable
internal fun LazyItemScope.ThemeBackgroundItem(
    cfg: SerializableThemeConfig,
    editor: ThemeEditor,
) {
    BgThumb(
        label = "无",
        previewBitmap = null,
        selected = cfg.backgroundAssetIds.isEmpty(),
    ) {
        // The copy keeps the rest of the config unchanged.
        editor.edit { it.copy(backgroundAssetIds = emptyList()) }
    }
}
