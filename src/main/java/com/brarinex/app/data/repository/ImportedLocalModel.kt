/*
 * Describes an imported local model, usable once its path is non-blank.
 */
package com.brarinex.app.data.repository

data class ImportedLocalModel(
    val path: String? = null,
    val name: String = ""
) {
    val ready: Boolean get() = !path.isNullOrBlank()
}
