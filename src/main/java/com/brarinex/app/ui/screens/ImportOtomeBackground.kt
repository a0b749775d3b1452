/*
 * Imports a picked image as a background asset and stores its returned id in the current theme,
 * keyed by work or by track and split by orientation. The asset is imported before the theme
 * update because the update needs that id.
 */
package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.brarinex.app.data.AppContainer
import com.brarinex.app.model.AssetType

suspend fun importOtomeBackground(
    container: AppContainer,
    uri: Uri,
    otomeWorkKey: String,
    otomeTrackKey: String,
    selectedOtomeBackgroundOrientation: MutableState<String>
) {
    // Falls back to a fixed name when the Uri has no last path segment.
    val id = container.themeRepository.importAsset(
        AssetType.Background, uri.lastPathSegment ?: "otome_background", uri, null
    )
    // Scope and orientation are compared as exact strings: any scope but "Work" takes the track
    // branch, and any orientation but "Landscape" takes portrait.
    container.themeRepository.updateCurrentTheme { c ->
        if (c.otomeBackgroundApplyScope == "Work") {
            if (selectedOtomeBackgroundOrientation.value == "Landscape") {
                // Each branch also sets the OtomeGame layout and marks the key's mode as image;
                // adding a pair to a map replaces an earlier id for the same key.
                c.copy(
                    playerLayoutMode = "OtomeGame",
                    otomeWorkBackgroundModes = c.otomeWorkBackgroundModes + (otomeWorkKey to "Image"),
                    otomeWorkLandscapeBackgroundAssetIds = c.otomeWorkLandscapeBackgroundAssetIds + (otomeWorkKey to id)
                )
            } else {
                c.copy(
                    playerLayoutMode = "OtomeGame",
                    otomeWorkBackgroundModes = c.otomeWorkBackgroundModes + (otomeWorkKey to "Image"),
                    otomeWorkPortraitBackgroundAssetIds = c.otomeWorkPortraitBackgroundAssetIds + (otomeWorkKey to id)
                )
            }
        } else {
            if (selectedOtomeBackgroundOrientation.value == "Landscape") {
                c.copy(
                    playerLayoutMode = "OtomeGame",
                    otomeTrackBackgroundModes = c.otomeTrackBackgroundModes + (otomeTrackKey to "Image"),
                    otomeTrackLandscapeBackgroundAssetIds = c.otomeTrackLandscapeBackgroundAssetIds + (otomeTrackKey to id)
                )
            } else {
                c.copy(
                    playerLayoutMode = "OtomeGame",
                    otomeTrackBackgroundModes = c.otomeTrackBackgroundModes + (otomeTrackKey to "Image"),
                    otomeTrackPortraitBackgroundAssetIds = c.otomeTrackPortraitBackgroundAssetIds + (otomeTrackKey to id)
                )
            }
        }
    }
}
