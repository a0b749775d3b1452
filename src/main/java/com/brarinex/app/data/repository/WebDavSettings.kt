/*
 * Bundles WebDAV connection values; all default to empty except the file name.
 */
package com.brarinex.app.data.repository

data class WebDavSettings(
    val url: String = "",
    val username: String = "",
    val password: String = "",
    val fileName: String = "dram-package.zip",
) {
    /**
     * This is true once url and fileName are non-blank; username and password may stay empty.
     */
    val ready: Boolean
        get() = url.isNotBlank() && fileName.isNotBlank()
}
