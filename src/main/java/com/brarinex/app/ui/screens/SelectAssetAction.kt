/*
 * A no-argument click handler that writes one asset into the theme config through the editor.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.db.AssetEntity
import com.brarinex.app.ui.components.ThemeEditor

// Makes the asset the theme's only background
internal class SelectAssetAction(
    private val asset: AssetEntity,
    private val editor: ThemeEditor,
) : () -> Unit {
    override fun invoke() {
        // The copy keeps every other config field and replaces only the background list.
        editor.edit { cfg -> cfg.copy(backgroundAssetIds = listOf(asset.id)) }
    }
}
