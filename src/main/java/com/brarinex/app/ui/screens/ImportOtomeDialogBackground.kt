/*
 * Imports a picked image as the otome dialog background and stores its id in the landscape or
 * portrait slot of the current theme, replacing any earlier id there.
 */
package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.brarinex.app.data.AppContainer
import com.brarinex.app.model.AssetType

suspend fun importOtomeDialogBackground(
    container: AppContainer,
    uri: Uri,
    selectedOtomeDialogBackgroundOrientation: MutableState<String>
) {
    val dialogAssetId = container.themeRepository.importAsset(
        AssetType.Background, uri.lastPathSegment ?: "otome_dialog", uri, null
    )
    // Any orientation value other than exactly "Landscape" goes to the portrait slot.
    container.themeRepository.updateCurrentTheme { c ->
        if (selectedOtomeDialogBackgroundOrientation.value == "Landscape") {
            c.copy(otomeDialogLandscapeBackgroundAssetId = dialogAssetId)
        } else {
            c.copy(otomeDialogPortraitBackgroundAssetId = dialogAssetId)
        }
    }
}
