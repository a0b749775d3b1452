/*
 * Declares the Room queries for works, tracks, categories, attachments and the play queue. Methods
 * that return Flow re-run their query and emit again whenever a table they read changes, while
 * suspend methods read or write once. Inserts use REPLACE, so they act as upserts and return the
 * row id. Update methods change only rows whose primary key already exists. Lists are ordered by
 * sortOrder ascending, with a tie-break column.
 */
package com.brarinex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DramaDao {
    /**
     * Ties on sortOrder put the most recently added work first.
     */
    @Query("SELECT * FROM drama_works ORDER BY sortOrder ASC, addedAt DESC")
    fun observeWorks(): Flow<List<DramaWorkEntity>>

    @Query("SELECT * FROM drama_works WHERE id = :id")
    fun observeWork(id: Long): Flow<DramaWorkEntity?>

    /**
     * The id tie-break keeps the order stable when tracks share a sortOrder, for example when all
     * are 0.
     */
    @Query("SELECT * FROM tracks WHERE workId = :workId ORDER BY sortOrder ASC, id ASC")
    fun observeTracksForWork(workId: Long): Flow<List<TrackEntity>>

    @Query("SELECT * FROM tracks WHERE id = :id")
    fun observeTrack(id: Long): Flow<TrackEntity?>

    @Query("SELECT * FROM drama_works WHERE id = :workId")
    suspend fun getWork(workId: Long): DramaWorkEntity?

    @Query("SELECT * FROM tracks WHERE id = :id")
    suspend fun getTrack(id: Long): TrackEntity?

    @Query("SELECT * FROM tracks WHERE workId = :workId ORDER BY sortOrder ASC, id ASC")
    suspend fun getTracksForWork(workId: Long): List<TrackEntity>

    @Query("SELECT * FROM drama_works")
    suspend fun getAllWorks(): List<DramaWorkEntity>

    @Query("SELECT * FROM tracks")
    suspend fun getAllTracks(): List<TrackEntity>

    /**
     * createdAt breaks ties, so among equal sortOrder values the older category comes first.
     */
    @Query("SELECT * FROM categories ORDER BY sortOrder ASC, createdAt ASC")
    fun observeCategories(): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM categories ORDER BY sortOrder ASC, createdAt ASC")
    suspend fun getCategories(): List<CategoryEntity>

    /**
     * With id 0 a new row is inserted. With an existing id, REPLACE deletes that row and inserts
     * the given one, returning its row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCategory(category: CategoryEntity): Long

    /**
     * Matches by primary key and does nothing if no row has that id.
     */
    @Update
    suspend fun updateCategory(category: CategoryEntity)

    @Query("DELETE FROM categories WHERE id = :id")
    suspend fun deleteCategory(id: Long)

    /**
     * Call alongside deleteCategory so that no work keeps pointing at the removed id.
     */
    @Query("UPDATE drama_works SET categoryId = null WHERE categoryId = :categoryId")
    suspend fun clearCategoryFromWorks(categoryId: Long)

    /**
     * For each work, the subquery picks the track with the lowest sortOrder, then the lowest id.
     * For example, tracks (id 7, sort 1), (id 3, sort 1) and (id 9, sort 0) give 9. The inner join
     * leaves out works with no tracks.
     */
    @Query("SELECT w.id AS workId, t.id AS trackId FROM drama_works w JOIN tracks t ON t.id = (SELECT id FROM tracks WHERE workId = w.id ORDER BY sortOrder ASC, id ASC LIMIT 1) ORDER BY w.sortOrder ASC, w.addedAt DESC")
    fun observeFirstTrackIds(): Flow<List<WorkFirstTrack>>

    @Query("SELECT * FROM work_attachments WHERE workId = :workId ORDER BY createdAt DESC")
    fun observeAttachments(workId: Long): Flow<List<WorkAttachmentEntity>>

    @Query("SELECT * FROM work_attachments")
    suspend fun getAllAttachments(): List<WorkAttachmentEntity>

    @Query("SELECT * FROM play_queue ORDER BY sortOrder ASC")
    fun observeQueue(): Flow<List<PlayQueueEntity>>

    /**
     * Overwrites the whole row when the id exists. The partial UPDATE queries below change only
     * the columns they name.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertWork(work: DramaWorkEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTrack(track: TrackEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAttachment(attachment: WorkAttachmentEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAttachments(attachments: List<WorkAttachmentEntity>)

    @Update
    suspend fun updateWork(work: DramaWorkEntity)

    @Update
    suspend fun updateTrack(track: TrackEntity)

    /**
     * Matches no row, and so changes nothing, when trackId does not exist.
     */
    @Query("UPDATE tracks SET progressMillis = :progressMillis WHERE id = :trackId")
    suspend fun updateProgress(trackId: Long, progressMillis: Long)

    /**
     * Resets the saved position of every track in one statement.
     */
    @Query("UPDATE tracks SET progressMillis = 0")
    suspend fun clearAllProgress()

    @Query("UPDATE tracks SET sortOrder = :sortOrder WHERE id = :trackId")
    suspend fun updateTrackSort(trackId: Long, sortOrder: Int)

    @Query("UPDATE drama_works SET sortOrder = :sortOrder WHERE id = :id")
    suspend fun updateWorkSort(id: Long, sortOrder: Int)

    @Query("UPDATE tracks SET title = :title WHERE id = :trackId")
    suspend fun renameTrack(trackId: Long, title: String)

    @Query("UPDATE tracks SET title = :title, cv = :cv, coverUri = :coverUri WHERE id = :id")
    suspend fun updateTrackInfo(id: Long, title: String, cv: String, coverUri: String?)

    @Query("UPDATE drama_works SET title = :title, cv = :cv, coverUri = :coverUri WHERE id = :id")
    suspend fun updateWorkInfo(id: Long, title: String, cv: String, coverUri: String?)

    @Query("UPDATE drama_works SET playerBackgroundUri = :playerBackgroundUri WHERE id = :id")
    suspend fun updateWorkPlayerBackground(id: Long, playerBackgroundUri: String?)

    /**
     * Leaves sortOrder, the shelf position and the player background unchanged. updatedAt defaults
     * to the time of the call.
     */
    @Query("""
        UPDATE drama_works SET
            title = :title, cv = :cv, coverUri = :coverUri,
            circle = :circle, description = :description,
            linkUrl = :linkUrl, categoryId = :categoryId,
            shelfShape = :shelfShape, updatedAt = :updatedAt
        WHERE id = :id
    """)
    suspend fun updateWorkFullInfo(
        id: Long, title: String, cv: String, coverUri: String?,
        circle: String, description: String, linkUrl: String,
        categoryId: Long?, shelfShape: String, updatedAt: Long = System.currentTimeMillis(),
    )

    @Query("UPDATE drama_works SET shelfX = :shelfX, shelfY = :shelfY WHERE id = :id")
    suspend fun updateWorkPosition(id: Long, shelfX: Float, shelfY: Float)

    /**
     * Removes every attachment of one work. deleteWork below names only drama_works.
     */
    @Query("DELETE FROM work_attachments WHERE workId = :workId")
    suspend fun deleteAttachmentsForWork(workId: Long)

    @Query("DELETE FROM drama_works WHERE id = :workId")
    suspend fun deleteWork(workId: Long)

    @Query("DELETE FROM tracks WHERE id = :trackId")
    suspend fun deleteTrack(trackId: Long)

    @Query("DELETE FROM tracks WHERE id IN (:ids)")
    suspend fun deleteTracks(ids: List<Long>)

    @Query("SELECT * FROM play_queue ORDER BY sortOrder ASC")
    suspend fun getQueue(): List<PlayQueueEntity>

    /**
     * COALESCE yields -1 for an empty queue, so adding 1 gives the first item order 0. For orders
     * 0, 1 and 2 it returns 2, and the next item gets 3.
     */
    @Query("SELECT COALESCE(MAX(sortOrder), -1) FROM play_queue")
    suspend fun maxQueueOrder(): Int

    /**
     * Returns the row id. REPLACE overwrites an item whose id already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertQueueItem(item: PlayQueueEntity): Long

    @Update
    suspend fun updateQueueItem(item: PlayQueueEntity)

    @Query("DELETE FROM play_queue WHERE id = :id")
    suspend fun deleteQueueItem(id: Long)

    /**
     * Deletes every queue item. The tracks they refer to remain.
     */
    @Query("DELETE FROM play_queue")
    suspend fun clearQueue()
}
