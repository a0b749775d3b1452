/*
 * Wraps a LibraryDao so callers can read and change favorites, favorite folders, tags and their
 * assignments, notes and note collections. The observe methods return dao Flows, and some of them
 * map or combine several Flows into derived views: resolved targets, the best rating per work, tag
 * chips per work and count badges per work. The suspend methods pass writes through to the dao,
 * and some first clean their input with trimmed tag names, fallbacks for blank names or
 * deduplicated note ids. A target is identified by a type string ("Work", "Track" or "Subtitle")
 * plus an id, and resolveTarget and the chip builders switch on that string.
 */
package com.brarinex.app.data.repository

import com.brarinex.app.data.db.FavoriteEntity
import com.brarinex.app.data.db.FavoriteFolderEntity
import com.brarinex.app.data.db.LibraryDao
import com.brarinex.app.data.db.NoteCollectionAssignmentEntity
import com.brarinex.app.data.db.NoteCollectionEntity
import com.brarinex.app.data.db.NoteEntity
import com.brarinex.app.data.db.TagAssignmentEntity
import com.brarinex.app.data.db.TagEntity
import com.brarinex.app.model.TargetType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * 收藏 / 笔记 / 标签 的数据操作统一封装。
 */
class LibraryRepository(private val dao: LibraryDao) {

    fun observeFavorites(): Flow<List<FavoriteEntity>> = dao.observeFavorites()

    fun observeTags(): Flow<List<TagEntity>> = dao.observeTags()

    /** 某标签下的所有关联。 */
    fun observeTagAssignments(tagId: Long): Flow<List<TagAssignmentEntity>> =
        dao.observeAssignments(tagId)

    /**
     * On every emission, each assignment is resolved in turn by the suspend resolveTarget, so n
     * assignments cost n rounds of dao lookups every time the list changes.
     */
    fun observeResolvedAssignments(tagId: Long): Flow<List<Pair<TagAssignmentEntity, ResolvedTarget>>> =
        dao.observeAssignments(tagId).map { list ->
            list.map { it to resolveTarget(it.targetType, it.targetId) }
        }

    /**
     * A null from any dao title lookup becomes a fixed placeholder label. A Track starts at 0 ms,
     * and a Subtitle uses its own start time. An unrecognised type gets "未知", with the raw type
     * string as its label and all ids null.
     */
    suspend fun resolveTarget(targetType: String, targetId: Long): ResolvedTarget {
        return when (targetType) {
            "Work" -> ResolvedTarget(dao.workTitleById(targetId) ?: "未知作品", "作品", workId = targetId, trackId = null, startMillis = null)
            "Track" -> ResolvedTarget(dao.trackTitleById(targetId) ?: "未知音轨", "音轨", workId = dao.trackWorkIdById(targetId), trackId = targetId, startMillis = 0L)
            "Subtitle" -> {
                val trackId = dao.subtitleTrackIdById(targetId)
                val text = dao.subtitleTextById(targetId) ?: "未知字幕"
                // A subtitle's work is reached through its track, so a missing track leaves workId
                // null as well.
                val workId = trackId?.let { dao.trackWorkIdById(it) }
                ResolvedTarget(text, "字幕", workId = workId, trackId = trackId, startMillis = dao.subtitleStartById(targetId))
            }
            else -> ResolvedTarget("未知", targetType, null, null, null)
        }
    }

    fun observeNotesByTime(): Flow<List<NoteEntity>> = dao.observeNotesByTime()

    fun observeNotesForWork(workId: Long): Flow<List<NoteEntity>> = dao.observeNotesForWork(workId)

    /** 每个作品在 Work 笔记中的最高评分。 */
    fun observeWorkRatings(): Flow<Map<Long, Int>> = dao.observeNotesByTime().map { notes ->
        notes
            .filter { it.targetType == "Work" && it.rating != null }
            .groupBy { it.workId ?: it.targetId }
            .mapValues { (_, list) -> list.maxOf { it.rating ?: 0 } }
    }

    suspend fun addFavorite(favorite: FavoriteEntity): Long = dao.upsertFavorite(favorite)

    /**
     * Returns the id of an existing tag with the same trimmed name instead of inserting a
     * duplicate. For example, "  Rock " matches a stored "Rock". A blank name returns -1 and never
     * reaches the dao.
     */
    suspend fun addTag(name: String, color: Long? = null): Long {
        val cleanName = name.trim()
        if (cleanName.isBlank()) return -1L
        val existing = dao.getTagByName(cleanName)
        if (existing != null) return existing.id
        val inserted = dao.insertTag(TagEntity(name = cleanName, color = color))
        if (inserted != -1L) return inserted
        // 插入未成功（-1）时再按名字查一次
        return dao.getTagByName(cleanName)?.id ?: -1L
    }

    /** 将标签指向一个目标。 */
    suspend fun tagTarget(tagId: Long, targetType: TargetType, targetId: Long): Long {
        // A non-positive tagId returns -1 without any dao call.
        if (tagId <= 0L) return -1L
        // The stored type is the enum's name. resolveTarget and the chip views compare it with
        // "Work", "Track" and "Subtitle", and any other name resolves as unknown.
        return dao.upsertTagAssignment(TagAssignmentEntity(tagId = tagId, targetType = targetType.name, targetId = targetId))
    }

    suspend fun removeTagFromTarget(tagId: Long, targetType: TargetType, targetId: Long) {
        dao.deleteTagAssignmentForTarget(tagId, targetType.name, targetId)
    }

    suspend fun addNote(note: NoteEntity): Long = dao.upsertNote(note)

    suspend fun updateNoteRating(id: Long, rating: Int?) {
        dao.updateNoteRating(id, rating)
    }

    suspend fun deleteNote(id: Long) {
        dao.deleteNote(id)
    }

    fun observeNoteCollections(): Flow<List<NoteCollectionEntity>> = dao.observeNoteCollections()

    fun observeNoteCollectionAssignments(): Flow<List<NoteCollectionAssignmentEntity>> =
        dao.observeNoteCollectionAssignments()

    /**
     * A blank name falls back to the default collection name.
     */
    suspend fun addNoteCollection(name: String): Long =
        dao.upsertNoteCollection(NoteCollectionEntity(name = name.ifBlank { "新建合集" }))

    suspend fun renameNoteCollection(collection: NoteCollectionEntity, name: String) {
        // A blank new name keeps the current name, so a collection can't be renamed to blank here.
        dao.updateNoteCollection(collection.copy(name = name.ifBlank { collection.name }))
    }

    suspend fun deleteNoteCollection(id: Long) {
        dao.deleteNoteCollection(id)
    }

    suspend fun addNotesToCollection(noteIds: Collection<Long>, collectionId: Long) {
        // Duplicate ids are dropped first. For example, [3, 3, 5] leads to two inserts, for 3 and
        // 5.
        noteIds.distinct().forEach { noteId ->
            dao.insertNoteCollectionAssignment(NoteCollectionAssignmentEntity(collectionId = collectionId, noteId = noteId))
        }
    }

    suspend fun removeNoteFromCollection(collectionId: Long, noteId: Long) {
        dao.deleteNoteFromCollection(collectionId, noteId)
    }

    suspend fun updateTag(tag: TagEntity) {
        dao.updateTag(tag)
    }
    suspend fun updateTagColor(tag: TagEntity, color: Long?) {
        dao.updateTag(tag.copy(color = color))
    }
    suspend fun updateTagIcon(tag: TagEntity, iconUri: String?) {
        dao.updateTag(tag.copy(iconUri = iconUri))
    }
    suspend fun updateTagStyle(tag: TagEntity, style: String?) {
        // A null style is stored as an empty string, not as null.
        dao.updateTag(tag.copy(styleJson = style.orEmpty()))
    }
    suspend fun deleteTag(id: Long) {
        dao.deleteTag(id)
    }

    suspend fun deleteFavorite(id: Long) {
        dao.deleteFavorite(id)
    }

    fun observeFavoriteFolders(): Flow<List<FavoriteFolderEntity>> = dao.observeFavoriteFolders()

    suspend fun addFavoriteFolder(name: String): Long =
        dao.upsertFavoriteFolder(FavoriteFolderEntity(name = name.ifBlank { "新建文件夹" }))

    suspend fun renameFavoriteFolder(folder: FavoriteFolderEntity, name: String) {
        // There is no blank guard here, unlike updateFavoriteFolderInfo, so the name is stored
        // exactly as passed.
        dao.updateFavoriteFolder(folder.copy(name = name))
    }

    suspend fun updateFavoriteFolderInfo(folder: FavoriteFolderEntity, name: String, coverUri: String?) {
        dao.updateFavoriteFolder(folder.copy(name = name.ifBlank { folder.name }, coverUri = coverUri))
    }

    suspend fun deleteFavoriteFolder(id: Long) {
        // Favorites are detached before the folder row is deleted, so none still refers to the
        // removed folder id.
        dao.detachFavoritesFromFolder(id)
        dao.deleteFavoriteFolder(id)
    }

    suspend fun moveFavoriteToFolder(favId: Long, folderId: Long?) {
        dao.moveFavoriteToFolder(favId, folderId)
    }

    fun observeTagsForWorkTarget(workId: Long): Flow<List<AssignedTagChip>> = combine(
        dao.observeTags(),
        dao.observeAssignmentsForTarget("Work", workId),
    ) { tags, assignments ->
        val tagById = tags.associateBy { it.id }
        // An assignment whose tag is missing from the current tag list is dropped. The chip color
        // falls back to styleColor, and repeated tagIds keep only their first chip.
        assignments.mapNotNull { assignment ->
            tagById[assignment.tagId]?.let {
                AssignedTagChip(it.id, it.name, it.color ?: it.styleColor, it.iconUri, it.styleJson)
            }
        }.distinctBy { it.tagId }
    }

    /**
     * 作品 → 关联标签（音轨级标签归到它所属的作品）。
     */
    fun observeWorkTagChips(): Flow<Map<Long, List<TagChip>>> = combine(
        dao.observeTags(),
        dao.observeAllTagAssignments(),
        dao.observeTrackWorkIds(),
    ) { tags, assignments, trackWork ->
        val tagById = tags.associateBy { it.id }
        // Maps each track id to its work id, so that Track assignments can be counted under their
        // work.
        val workOfTrack = trackWork.associate { it.id to it.workId }
        val byWork = LinkedHashMap<Long, MutableList<TagChip>>()
        for (a in assignments) {
            val tag = tagById[a.tagId] ?: continue
            // A Track assignment whose track is absent from trackWork gets null here and is
            // skipped. Subtitle and every other type are also skipped.
            val workId = when (a.targetType) {
                "Work" -> a.targetId
                "Track" -> workOfTrack[a.targetId]
                else -> null
            }
            if (workId != null) {
                byWork.getOrPut(workId) { mutableListOf() }.add(TagChip(tag.name, tag.color ?: tag.styleColor, tag.iconUri, tag.styleJson))
            }
        }
        // Chips are deduplicated by name within each work. A tag applied both to a work and to one
        // of its tracks shows once, and the first occurrence in assignment order wins.
        byWork.mapValues { it.value.distinctBy { chip -> chip.name } }
    }

    /** 作品 → 角标计数（音轨 / 收藏 / 感想）；没有任何计数的作品不在表里。 */
    fun observeWorkCounts(): Flow<Map<Long, CountBundle>> = combine(
        dao.observeTrackWorkIds(),
        dao.observeFavorites(),
        dao.observeNotesByTime(),
    ) { tracks, favorites, notes ->
        val t = tracks.groupingBy { it.workId }.eachCount()
        // Favorites and notes with a null workId are not counted under any work.
        val f = favorites.mapNotNull { it.workId }.groupingBy { it }.eachCount()
        // The keys are the union of the three maps, and a missing count defaults to 0. For
        // example, a work with 2 tracks, 1 note and no favorites maps to CountBundle(2, 0, 1).
        val n = notes.mapNotNull { it.workId }.groupingBy { it }.eachCount()
        (t.keys + f.keys + n.keys).associateWith { CountBundle(t[it] ?: 0, f[it] ?: 0, n[it] ?: 0) }
    }
}
