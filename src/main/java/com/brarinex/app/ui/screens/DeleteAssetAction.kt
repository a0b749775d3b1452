/*
 * Wraps a delete-request callback and one asset into a no-argument action.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.db.AssetEntity

private class DeleteAssetAction(
    private val requestDeleteAsset: (AssetEntity) -> Unit,
    private val asset: AssetEntity,
) : () -> Unit {
    override fun invoke() {
        requestDeleteAsset(asset)
    }
}
