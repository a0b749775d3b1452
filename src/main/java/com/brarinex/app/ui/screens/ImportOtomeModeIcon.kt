/*
 * Imports a picked image as an icon asset and maps the selected slot to a one-item list holding
 * its id, replacing any earlier list for that slot.
 */
package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.brarinex.app.data.AppContainer
import com.brarinex.app.model.AssetType

suspend fun importOtomeModeIcon(
    container: AppContainer,
    uri: Uri,
    selectedOtomeIconSlot: MutableState<String>
) {
    val id = container.themeRepository.importAsset(
        AssetType.Icon, uri.lastPathSegment ?: "otome_mode", uri, null
    )
    container.themeRepository.updateCurrentTheme { c ->
        c.copy(iconAssetMap = c.iconAssetMap + (selectedOtomeIconSlot.value to listOf(id)))
    }
}
