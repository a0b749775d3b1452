/*
 * Performs a case-insensitive substring search across works, favorites, tags, notes, tracks,
 * subtitle lines and attachments. search loads every table from the DAOs on the IO dispatcher. It
 * then filters each category in memory unless its type name is blocked, and wraps each match as a
 * SearchResult with a display label and a navigation target. Results are ordered by the normalized
 * priority list, then by title. noteTargetLabel supplies the secondary label for note results.
 */
package com.brarinex.app.data.repository

import com.brarinex.app.data.db.DramaDao
import com.brarinex.app.data.db.LibraryDao
import com.brarinex.app.data.db.SubtitleDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Maps a note's target type to its display label; unrecognized types fall back to the generic
 * label.
 */
private fun noteTargetLabel(type: String): String = when (type) {
    "Work" -> "作品感想"
    "Track" -> "音轨感想"
    "Subtitle" -> "字幕感想"
    else -> "感想"
}

class SearchRepository(
    private val dramaDao: DramaDao,
    private val subtitleDao: SubtitleDao,
    private val libraryDao: LibraryDao
) {
    suspend fun search(
        query: String,
        priorityOrder: List<String> = SearchPriority.defaultOrder,
        blockedTypes: List<String> = emptyList()
    ): List<SearchResult> = withContext(Dispatchers.IO) {
        val text = query.trim()
        // A blank or whitespace-only query returns no results without touching the database.
        if (text.isBlank()) return@withContext emptyList()
        // Maps each type name to its rank; e.g. a caller order of [Note] gives Note 0, Work 1,
        // Favorite 2, and so on.
        val priorityIndex = SearchPriority.normalized(priorityOrder).withIndex()
            .associate { it.value to it.index }
        val blocked = blockedTypes.toSet()
        // All rows are loaded up front, even for blocked categories; the id maps below let tracks,
        // subtitles and attachments show their parent titles.
        val works = dramaDao.getAllWorks()
        val tracks = dramaDao.getAllTracks()
        val lines = subtitleDao.getAllSubtitles()
        val favorites = libraryDao.getFavorites()
        val tags = libraryDao.getTags()
        val notes = libraryDao.getNotes()
        val attachments = dramaDao.getAllAttachments()
        val workById = works.associateBy { it.id }
        val trackById = tracks.associateBy { it.id }

        val results = mutableListOf<SearchResult>()

        // Blocked names are compared with literal type strings that equal SearchPriority's
        // constants.
        if ("Work" !in blocked) {
            works.filter {
                it.title.contains(text, true) ||
                    it.cv.contains(text, true) ||
                    it.circle.contains(text, true) ||
                    it.description.contains(text, true) ||
                    it.linkUrl.contains(text, true)
            }.forEach {
                // The secondary line joins only the non-blank cv, circle and description fields.
                results += SearchResult(
                    it.title,
                    listOf(it.cv, it.circle, it.description).filter(String::isNotBlank).joinToString(" / "),
                    "作品",
                    SearchTarget.Work(it.id),
                    "Work"
                )
            }
        }

        if ("Favorite" !in blocked) {
            favorites.filter {
                it.title.contains(text, true) || it.content.contains(text, true) || it.type.contains(text, true)
            }.forEach { favorite ->
                // Missing track/work ids are resolved from the subtitle line or the track
                val trackId = favorite.trackId ?: favorite.subtitleLineId?.let { libraryDao.subtitleTrackIdById(it) }
                // Each fallback lookup issues a separate DAO query for each matching favorite, and
                // both ids may stay null.
                val workId = favorite.workId ?: trackId?.let { libraryDao.trackWorkIdById(it) }
                // The favorite's content is shown as the title when present, falling back to the
                // favorite's title.
                results += SearchResult(
                    title = favorite.content.ifBlank { favorite.title },
                    subtitle = favorite.title,
                    typeLabel = "收藏",
                    target = SearchTarget.Favorite(workId, trackId, favorite.startMillis),
                    priorityType = "Favorite"
                )
            }
        }

        if ("Tag" !in blocked) {
            tags.filter { it.name.contains(text, true) }.forEach {
                results += SearchResult("# ${it.name}", "标签", "标签", SearchTarget.Tag(it.id), "Tag")
            }
        }

        if ("Note" !in blocked) {
            notes.filter { it.content.contains(text, true) }.forEach {
                results += SearchResult(
                    it.content,
                    noteTargetLabel(it.targetType),
                    "感想",
                    SearchTarget.Note(it.workId, it.trackId),
                    "Note"
                )
            }
        }

        if ("Track" !in blocked) {
            tracks.filter { it.title.contains(text, true) || it.cv.contains(text, true) }.forEach {
                // A track whose work id has no loaded work gets an empty secondary line.
                results += SearchResult(
                    it.title,
                    workById[it.workId]?.title.orEmpty(),
                    "音轨",
                    SearchTarget.Track(it.workId, it.id),
                    "Track"
                )
            }
        }

        if ("Subtitle" !in blocked) {
            lines.filter {
                it.text.contains(text, true) || (it.translation?.contains(text, true) == true)
            }.forEach {
                // A line whose track is missing still yields a result, with work id 0 and an empty
                // track title; a null start becomes 0.
                val track = trackById[it.trackId]
                results += SearchResult(
                    it.text,
                    track?.title.orEmpty(),
                    "字幕",
                    SearchTarget.Subtitle(track?.workId ?: 0L, it.trackId, it.startMillis ?: 0L),
                    "Subtitle"
                )
            }
        }

        if ("Attachment" !in blocked) {
            // The attachment type is both searched and used as the displayed type label.
            attachments.filter {
                it.name.contains(text, true) || it.type.contains(text, true)
            }.forEach {
                results += SearchResult(
                    it.name,
                    workById[it.workId]?.title.orEmpty(),
                    it.type,
                    SearchTarget.Attachment(it.uri, it.workId),
                    "Attachment"
                )
            }
        }

        // Sorts by rank, with priority types missing from the map placed last via Int.MAX_VALUE,
        // and breaks ties by natural String order of title; e.g. two Work hits sort alphabetically
        // before any Favorite.
        results.sortedWith(compareBy<SearchResult> { priorityIndex[it.priorityType] ?: Int.MAX_VALUE }.thenBy { it.title })
    }
}
