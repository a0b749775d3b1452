/*
 * Records which categories of data a user picked for export, one flag per category, with every
 * flag off unless set.
 */
package com.brarinex.app.data.repository

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses the defaults for missing fields, so a partial input decodes with
 * absent categories as false.
 */
@Serializable
data class ExportSelection(
    val themes: Boolean = false,
    val iconPack: Boolean = false,
    val bottomNavIcons: Boolean = false,
    val backgrounds: Boolean = false,
    val fonts: Boolean = false,
    val favorites: Boolean = false,
    val tags: Boolean = false,
    val notes: Boolean = false,
    val playbackRecords: Boolean = false,
    val playbackProgress: Boolean = false,
    val allData: Boolean = false,
)
