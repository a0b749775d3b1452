/*
 * Holds one search hit: display text, kind label and destination.
 */
package com.brarinex.app.data.repository

data class SearchResult(
    val title: String,
    val subtitle: String,
    val typeLabel: String,
    val target: SearchTarget,
    val priorityType: String,
)
