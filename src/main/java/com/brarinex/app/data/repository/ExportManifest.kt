/*
 * Serializable export header: format version (default 3), export time and selection.
 */
package com.brarinex.app.data.repository

import kotlinx.serialization.Serializable

@Serializable
data class ExportManifest(
    val version: Int = 3,
    val exportedAt: Long = 0,
    val selection: ExportSelection,
)
