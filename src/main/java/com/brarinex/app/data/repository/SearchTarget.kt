/*
 * Describes where a search hit leads; each subclass carries the IDs needed to open that item,
 * nullable for notes and favorites, and subtitles and favorites also carry a start position in
 * milliseconds.
 */
package com.brarinex.app.data.repository

sealed class SearchTarget {
    data class Work(val workId: Long) : SearchTarget()
    data class Track(val workId: Long, val trackId: Long) : SearchTarget()
    data class Subtitle(val workId: Long, val trackId: Long, val startMillis: Long) : SearchTarget()
    data class Note(val workId: Long?, val trackId: Long?) : SearchTarget()
    data class Favorite(val workId: Long?, val trackId: Long?, val startMillis: Long?) : SearchTarget()
    data class Attachment(val uri: String, val workId: Long) : SearchTarget()
    data class Tag(val tagId: Long) : SearchTarget()
}
