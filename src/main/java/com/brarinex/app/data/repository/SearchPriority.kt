/*
 * Names the searchable result types and their default ranking order.
 */
package com.brarinex.app.data.repository

object SearchPriority {
    const val Work = "Work"
    const val Favorite = "Favorite"
    const val Tag = "Tag"
    const val Note = "Note"
    const val Track = "Track"
    const val Subtitle = "Subtitle"
    const val Attachment = "Attachment"

    val defaultOrder = listOf(Work, Favorite, Tag, Note, Track, Subtitle, Attachment)

    fun normalized(order: List<String>): List<String> {
        val known = defaultOrder.toSet()
        // Keeps known names in the caller's order, drops unknown names and duplicates, then
        // appends the missing defaults; e.g. [Tag, X] gives Tag, Work, Favorite, Note, Track,
        // Subtitle, Attachment.
        return (order.filter { it in known } + defaultOrder).distinct()
    }
}
