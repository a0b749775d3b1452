/*
 * Imports a picked image as an avatar asset, then selects it as the profile avatar.
 */
package com.brarinex.app.ui.components

import android.net.Uri
import com.brarinex.app.data.AppContainer
import com.brarinex.app.model.AssetType

/**
 * 将所选图片导入为 [AssetType.Avatar] 素材，并设为资料头像。
 */
internal suspend fun importAvatarFromPicker(
    container: AppContainer,
    uri: Uri,
    edit: (transform: (com.brarinex.app.data.repository.SerializableThemeConfig) -> com.brarinex.app.data.repository.SerializableThemeConfig) -> Unit,
) {
    // The name falls back to a fixed label when the URI has no last path segment. If the import
    // throws, edit is never reached.
    val id =
        container.themeRepository.importAsset(
            AssetType.Avatar,
            uri.lastPathSegment ?: "头像",
            uri,
            "image/*",
        )
    edit {
        it.copy(profileAvatarAssetId = id)
    }
}
