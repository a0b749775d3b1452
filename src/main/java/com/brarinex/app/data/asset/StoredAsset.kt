/*
 * Pairs a stored asset's path with the hash of its content.
 */
package com.brarinex.app.data.asset

data class StoredAsset(
    val path: String,
    val contentHash: String
)
