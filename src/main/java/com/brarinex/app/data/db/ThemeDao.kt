/*
 * Declares Room access to the themes and assets tables. Flow methods re-run their query and emit
 * again whenever the table changes, while suspend methods read or write once. Lists come back
 * newest first, themes by updatedAt and assets by createdAt, so a theme rises only when its
 * updatedAt is raised.
 */
package com.brarinex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ThemeDao {
    @Query("SELECT * FROM themes ORDER BY updatedAt DESC")
    fun observeThemes(): Flow<List<ThemeEntity>>

    /**
     * Emits null while no row has this id, including after deleteTheme removes it.
     */
    @Query("SELECT * FROM themes WHERE id = :id")
    fun observeTheme(id: Long): Flow<ThemeEntity?>

    @Query("SELECT * FROM themes WHERE id = :id")
    suspend fun getTheme(id: Long): ThemeEntity?

    @Query("SELECT * FROM themes ORDER BY updatedAt DESC")
    suspend fun getThemes(): List<ThemeEntity>

    /**
     * REPLACE deletes and reinserts a row whose id clashes; an id of 0 gets a generated one, and
     * the row id is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTheme(theme: ThemeEntity): Long

    @Query("DELETE FROM themes WHERE id = :id")
    suspend fun deleteTheme(id: Long)

    /**
     * With no WHERE clause, builtIn themes are removed too.
     */
    @Query("DELETE FROM themes")
    suspend fun clearThemes()

    @Query("SELECT * FROM assets ORDER BY createdAt DESC")
    fun observeAssets(): Flow<List<AssetEntity>>

    @Query("SELECT * FROM assets WHERE type = :type ORDER BY createdAt DESC")
    fun observeAssetsByType(type: String): Flow<List<AssetEntity>>

    @Query("SELECT * FROM assets WHERE id = :id")
    suspend fun getAsset(id: Long): AssetEntity?

    @Query("SELECT * FROM assets WHERE contentHash = :hash AND type = :type LIMIT 1")
    suspend fun getAssetByHashAndType(hash: String, type: String): AssetEntity?

    @Query("SELECT * FROM assets ORDER BY createdAt DESC")
    suspend fun getAssets(): List<AssetEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAsset(asset: AssetEntity): Long

    @Query("DELETE FROM assets WHERE id = :id")
    suspend fun deleteAsset(id: Long)
}
