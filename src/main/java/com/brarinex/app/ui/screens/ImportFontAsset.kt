/*
 * Imports a font file as a theme asset and puts the new asset id into the theme being edited.
 */
package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.brarinex.app.data.AppContainer
import com.brarinex.app.model.AssetType
import com.brarinex.app.ui.components.ThemeEditor

suspend fun importFontAsset(
    container: AppContainer,
    uri: Uri,
    editor: ThemeEditor,
    status: MutableState<String>,
) {
    // If the URI has no last path segment, a fixed label is used instead.
    val name = uri.lastPathSegment ?: "字体"
    val id =
        container.themeRepository.importAsset(
            type        = AssetType.Font,
            displayName = name,
            uri         = uri,
            mimeType    = "font/*",
        )
    // copy replaces only fontAssetId and keeps every other field of the edited theme.
    editor.edit { it.copy(fontAssetId = id) }
    status.value = "已应用自定义字体"
}
