/*
 * Room access to subtitle files and the lines that belong to them. Each file keeps a stored
 * lineCount, so code that removes lines by id or by track should call
 * refreshSubtitleFileLineCounts before deleteEmptyRecognizedSubtitleFiles, which reads that count.
 */
package com.brarinex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SubtitleDao {
    @Query("SELECT * FROM subtitle_lines WHERE trackId = :trackId ORDER BY lineIndex")
    fun observeSubtitles(trackId: Long): Flow<List<SubtitleLineEntity>>

    @Query("SELECT * FROM subtitle_lines WHERE trackId = :trackId ORDER BY lineIndex")
    suspend fun getSubtitles(trackId: Long): List<SubtitleLineEntity>

    /**
     * Returns lines from every AutoAsr file of the track, not from one file. The newest file's
     * lines come first, and each file's lines are in descending id order.
     */
    @Query("""SELECT subtitle_lines.* FROM subtitle_lines
INNER JOIN subtitle_files ON subtitle_files.id = subtitle_lines.subtitleFileId
WHERE subtitle_lines.trackId = :trackId AND subtitle_files.source = 'AutoAsr'
ORDER BY subtitle_files.createdAt DESC, subtitle_lines.id DESC""")
    suspend fun getLatestAvailableSubtitles(trackId: Long): List<SubtitleLineEntity>

    @Query("SELECT * FROM subtitle_lines ORDER BY trackId, lineIndex")
    suspend fun getEverySubtitleLine(): List<SubtitleLineEntity>

    @Query("SELECT * FROM subtitle_lines")
    suspend fun getAllSubtitles(): List<SubtitleLineEntity>

    /**
     * REPLACE drops any stored row that clashes on id or on a unique index, so a line that reuses
     * a track's lineIndex removes the earlier line, even when that line belongs to another file.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(lines: List<SubtitleLineEntity>)

    @Update
    suspend fun updateLines(lines: List<SubtitleLineEntity>)

    @Query("SELECT * FROM subtitle_files WHERE trackId = :trackId ORDER BY createdAt DESC")
    fun observeSubtitleFiles(trackId: Long): Flow<List<SubtitleFileEntity>>

    @Query("SELECT * FROM subtitle_files WHERE trackId = :trackId ORDER BY createdAt DESC")
    suspend fun getSubtitleFiles(trackId: Long): List<SubtitleFileEntity>

    @Insert
    suspend fun insertFile(file: SubtitleFileEntity): Long

    /**
     * Inserts the file with lineCount set to the list size to get its generated id, then stamps
     * that id on each line, and the transaction rolls both back together. An empty list leaves a
     * file with lineCount 0.
     */
    @Transaction
    suspend fun addFileForTrack(file: SubtitleFileEntity, lines: List<SubtitleLineEntity>): Long {
        val fileId = insertFile(file.copy(lineCount = lines.size))
        if (lines.isNotEmpty()) insertAll(lines.map { it.copy(subtitleFileId = fileId) })
        return fileId
    }

    @Query("DELETE FROM subtitle_lines WHERE subtitleFileId = :subtitleFileId")
    suspend fun deleteLinesForFile(subtitleFileId: Long)

    @Query("DELETE FROM subtitle_lines WHERE id IN (:ids)")
    suspend fun deleteLinesByIds(ids: List<Long>)

    @Query("DELETE FROM subtitle_files WHERE id = :subtitleFileId")
    suspend fun deleteFile(subtitleFileId: Long)

    /**
     * Lines are deleted first, in the same transaction, because the entities declare no foreign
     * key that would remove them with the file.
     */
    @Transaction
    suspend fun deleteSubtitleFile(subtitleFileId: Long) {
        deleteLinesForFile(subtitleFileId)
        deleteFile(subtitleFileId)
    }

    @Query("""UPDATE subtitle_files
SET lineCount = (
    SELECT COUNT(*) FROM subtitle_lines
    WHERE subtitle_lines.subtitleFileId = subtitle_files.id
)
WHERE source IN ('AutoAsr', 'Import')""")
    suspend fun refreshSubtitleFileLineCounts()

    @Query("DELETE FROM subtitle_lines WHERE trackId = :trackId")
    suspend fun deleteForTrack(trackId: Long)

    @Query("DELETE FROM subtitle_files WHERE source = 'AutoAsr' AND lineCount = 0")
    suspend fun deleteEmptyRecognizedSubtitleFiles()
}
