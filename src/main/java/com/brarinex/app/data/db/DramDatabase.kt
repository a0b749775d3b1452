/*
 * Declares the Room database that holds all seventeen listed entity tables at schema version 16.
 * It exposes data access only through the five abstract DAO getters, which Room implements.
 */
package com.brarinex.app.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Room checks the stored schema against these entities, so changing any column without raising
 * version makes opening fail. exportSchema false skips writing schema files.
 */
@Database(
    entities = [
        DramaWorkEntity::class,
        TrackEntity::class,
        PlayQueueEntity::class,
        WorkAttachmentEntity::class,
        SubtitleLineEntity::class,
        SubtitleFileEntity::class,
        PlaybackRecordEntity::class,
        ThemeEntity::class,
        CategoryEntity::class,
        AssetEntity::class,
        FavoriteEntity::class,
        FavoriteFolderEntity::class,
        TagEntity::class,
        TagAssignmentEntity::class,
        NoteEntity::class,
        NoteCollectionEntity::class,
        NoteCollectionAssignmentEntity::class,
    ],
    version = 16,
    exportSchema = false,
)
abstract class DramDatabase : RoomDatabase() {
    abstract fun dramaDao(): DramaDao
    abstract fun subtitleDao(): SubtitleDao
    abstract fun libraryDao(): LibraryDao
    abstract fun statsDao(): StatsDao
    abstract fun themeDao(): ThemeDao
}
