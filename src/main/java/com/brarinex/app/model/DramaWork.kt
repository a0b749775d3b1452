/*
 * Describes one work by its title, cv, optional cover, sort position and detail layout.
 */
package com.brarinex.app.model

data class DramaWork(
    val id: Long,
    val title: String,
    val cv: String,
    val coverUri: String?,
    val sortOrder: Int,
    val layoutMode: DetailLayoutMode,
)
