/*
 * Room queries over the library tables: notes, note collections, favorites and their folders, tags
 * and their assignments, plus single-value lookups in tracks, subtitle lines and works. Most
 * groups pair a Flow reader, which Room re-queries whenever a table it reads changes, with suspend
 * writes and a one-shot list read that uses the same ORDER BY. All state lives in the database
 * itself. Deleting a favorite folder is two calls: detach its favorites first, then delete the
 * folder row.
 */
package com.brarinex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LibraryDao {
    // --- Notes ---
    @Query("SELECT * FROM notes ORDER BY updatedAt DESC")
    fun observeNotesByTime(): Flow<List<NoteEntity>>

    /**
     * Same newest-first order as observeNotesByTime, filtered to one work; a workId with no notes
     * emits an empty list.
     */
    @Query("SELECT * FROM notes WHERE workId = :workId ORDER BY updatedAt DESC")
    fun observeNotesForWork(workId: Long): Flow<List<NoteEntity>>

    /**
     * With REPLACE, a row whose key collides is deleted and a new one inserted, so this both adds
     * and overwrites; the returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertNote(note: NoteEntity): Long

    /**
     * Passing a null rating clears it; updatedAt defaults to the call time, which moves the note
     * to the top of the updatedAt-ordered lists. An unknown id updates nothing.
     */
    @Query("UPDATE notes SET rating = :rating, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateNoteRating(id: Long, rating: Int?, updatedAt: Long = System.currentTimeMillis())

    @Query("DELETE FROM notes WHERE id = :id")
    suspend fun deleteNote(id: Long)

    @Query("DELETE FROM notes")
    suspend fun clearNotes()

    /**
     * One-shot snapshot in the same order as observeNotesByTime.
     */
    @Query("SELECT * FROM notes ORDER BY updatedAt DESC")
    suspend fun getNotes(): List<NoteEntity>

    // --- Note Collections ---
    @Query("SELECT * FROM note_collections ORDER BY sortOrder ASC, createdAt ASC")
    fun observeNoteCollections(): Flow<List<NoteCollectionEntity>>

    /**
     * Collections with equal sortOrder fall back to createdAt, so two at sortOrder 0 list oldest
     * first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertNoteCollection(collection: NoteCollectionEntity): Long

    @Update
    suspend fun updateNoteCollection(collection: NoteCollectionEntity)

    @Query("DELETE FROM note_collections WHERE id = :id")
    suspend fun deleteNoteCollection(id: Long)

    @Query("DELETE FROM note_collections")
    suspend fun clearNoteCollections()

    @Query("SELECT * FROM note_collections ORDER BY sortOrder ASC, createdAt ASC")
    suspend fun getNoteCollections(): List<NoteCollectionEntity>

    // --- Note Collection Assignments ---
    @Query("SELECT * FROM note_collection_assignments")
    fun observeNoteCollectionAssignments(): Flow<List<NoteCollectionAssignmentEntity>>

    /**
     * IGNORE means a row that collides with an existing key is skipped and -1 is returned instead
     * of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertNoteCollectionAssignment(assignment: NoteCollectionAssignmentEntity): Long

    /**
     * Removes one note from one collection; the note and collection rows stay.
     */
    @Query("DELETE FROM note_collection_assignments WHERE collectionId = :collectionId AND noteId = :noteId")
    suspend fun deleteNoteFromCollection(collectionId: Long, noteId: Long)

    /**
     * Empties a collection without deleting the collection row itself.
     */
    @Query("DELETE FROM note_collection_assignments WHERE collectionId = :collectionId")
    suspend fun clearNoteCollection(collectionId: Long)

    @Query("DELETE FROM note_collection_assignments")
    suspend fun clearNoteCollectionAssignments()

    @Query("SELECT * FROM note_collection_assignments")
    suspend fun getNoteCollectionAssignments(): List<NoteCollectionAssignmentEntity>

    // --- Favorites ---
    @Query("SELECT * FROM favorites ORDER BY folderId ASC, title ASC")
    fun observeFavorites(): Flow<List<FavoriteEntity>>

    /**
     * REPLACE makes this both insert and overwrite; the returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFavorite(favorite: FavoriteEntity): Long

    @Query("DELETE FROM favorites WHERE id = :id")
    suspend fun deleteFavorite(id: Long)

    /**
     * A null folderId moves the favorite out of every folder, into the group that sorts first.
     */
    @Query("UPDATE favorites SET folderId = :folderId WHERE id = :favId")
    suspend fun moveFavoriteToFolder(favId: Long, folderId: Long?)

    @Query("DELETE FROM favorites")
    suspend fun clearFavorites()

    /**
     * SQLite sorts a null folderId first; within a folder favorites sort by title.
     */
    @Query("SELECT * FROM favorites ORDER BY folderId ASC, title ASC")
    suspend fun getFavorites(): List<FavoriteEntity>

    // --- Favorite Folders ---
    @Query("SELECT * FROM favorite_folders ORDER BY sortOrder ASC, name ASC")
    fun observeFavoriteFolders(): Flow<List<FavoriteFolderEntity>>

    /**
     * Folders sort by sortOrder, then name, so new folders left at the default sortOrder 0 appear
     * alphabetically among themselves.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFavoriteFolder(folder: FavoriteFolderEntity): Long

    @Update
    suspend fun updateFavoriteFolder(folder: FavoriteFolderEntity)

    /**
     * Run before deleteFavoriteFolder so the folder's favorites fall back to a null folderId
     * instead of holding an id with no folder row.
     */
    @Query("UPDATE favorites SET folderId = null WHERE folderId = :folderId")
    suspend fun detachFavoritesFromFolder(folderId: Long)

    @Query("DELETE FROM favorite_folders WHERE id = :id")
    suspend fun deleteFavoriteFolder(id: Long)

    @Query("DELETE FROM favorite_folders")
    suspend fun clearFavoriteFolders()

    @Query("SELECT * FROM favorite_folders ORDER BY sortOrder ASC, name ASC")
    suspend fun getFavoriteFolders(): List<FavoriteFolderEntity>

    // --- Tags ---
    @Query("SELECT * FROM tags ORDER BY name ASC")
    fun observeTags(): Flow<List<TagEntity>>

    /**
     * REPLACE means inserting a tag whose key already exists overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTag(tag: TagEntity): Long

    @Query("DELETE FROM tags WHERE id = :id")
    suspend fun deleteTag(id: Long)

    @Update
    suspend fun updateTag(tag: TagEntity)

    /**
     * NOCASE compares ASCII letters without case, so looking up "jazz" finds a stored "Jazz";
     * LIMIT 1 returns just one row if several match, and null if none do.
     */
    @Query("SELECT * FROM tags WHERE name = :name COLLATE NOCASE LIMIT 1")
    suspend fun getTagByName(name: String): TagEntity?

    @Query("DELETE FROM tags")
    suspend fun clearTags()

    @Query("SELECT * FROM tags ORDER BY name ASC")
    suspend fun getTags(): List<TagEntity>

    // --- Tag Assignments ---
    @Query("SELECT * FROM tag_assignments WHERE tagId = :tagId")
    fun observeAssignments(tagId: Long): Flow<List<TagAssignmentEntity>>

    /**
     * A target is identified by the pair targetType and targetId, so the same numeric id under two
     * types counts as two targets.
     */
    @Query("SELECT * FROM tag_assignments WHERE targetType = :targetType AND targetId = :targetId")
    fun observeAssignmentsForTarget(targetType: String, targetId: Long): Flow<List<TagAssignmentEntity>>

    /**
     * Overwrites an assignment whose key collides; the returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTagAssignment(assignment: TagAssignmentEntity): Long

    /**
     * Removes every row matching that tag, type and id triple, and does nothing when none match.
     */
    @Query("DELETE FROM tag_assignments WHERE tagId = :tagId AND targetType = :targetType AND targetId = :targetId")
    suspend fun deleteTagAssignmentForTarget(tagId: Long, targetType: String, targetId: Long)

    @Query("DELETE FROM tag_assignments")
    suspend fun clearTagAssignments()

    @Query("SELECT * FROM tag_assignments")
    suspend fun getTagAssignments(): List<TagAssignmentEntity>

    /**
     * Emits every assignment and re-emits on any change to tag_assignments, unlike
     * observeAssignments, which filters to one tag.
     */
    @Query("SELECT * FROM tag_assignments")
    fun observeAllTagAssignments(): Flow<List<TagAssignmentEntity>>

    // --- Utilities ---
    @Query("SELECT id, workId FROM tracks")
    fun observeTrackWorkIds(): Flow<List<TrackWorkId>>

    /**
     * This and the single-column lookups below return null when no row has that id; a null column
     * value also comes back as null.
     */
    @Query("SELECT workId FROM tracks WHERE id = :id")
    suspend fun trackWorkIdById(id: Long): Long?

    @Query("SELECT trackId FROM subtitle_lines WHERE id = :id")
    suspend fun subtitleTrackIdById(id: Long): Long?

    @Query("SELECT text FROM subtitle_lines WHERE id = :id")
    suspend fun subtitleTextById(id: Long): String?

    @Query("SELECT startMillis FROM subtitle_lines WHERE id = :id")
    suspend fun subtitleStartById(id: Long): Long?

    @Query("SELECT title FROM drama_works WHERE id = :id")
    suspend fun workTitleById(id: Long): String?

    @Query("SELECT title FROM tracks WHERE id = :id")
    suspend fun trackTitleById(id: Long): String?
}
