/*
 * Holds per-category counts, all starting at zero, plus the flags readable (default true) and
 * sawJson (default false).
 */
package com.brarinex.app.data.repository

data class ImportResult(
    val themes: Int = 0,
    val assets: Int = 0,
    val favorites: Int = 0,
    val tags: Int = 0,
    val notes: Int = 0,
    val records: Int = 0,
    val progress: Int = 0,
    val readable: Boolean = true,
    val sawJson: Boolean = false,
)
