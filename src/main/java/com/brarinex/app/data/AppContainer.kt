/*
 * Wires the app's object graph: one Room database file, an asset store, repositories built on its
 * DAOs, and three speech-model stores. Properties initialise in declaration order, so db and
 * assetStore exist before any repository that takes them. themeRepository is built before
 * exportRepository, which receives it, and exportRepository before webDavRepository.
 */
package com.brarinex.app.data

import android.content.Context
import androidx.room.Room
import com.brarinex.app.data.asset.AssetStore
import com.brarinex.app.data.db.DramDatabase
import com.brarinex.app.data.repository.AiSettingsRepository
import com.brarinex.app.data.repository.DramaRepository
import com.brarinex.app.data.repository.ExportRepository
import com.brarinex.app.data.repository.LibraryRepository
import com.brarinex.app.data.repository.PlaybackRepository
import com.brarinex.app.data.repository.SearchRepository
import com.brarinex.app.data.repository.StatsRepository
import com.brarinex.app.data.repository.ThemeRepository
import com.brarinex.app.data.repository.WebDavRepository
import com.brarinex.app.subtitle.LocalAsrModelStore
import com.brarinex.app.subtitle.VoskModelStore
import com.brarinex.app.subtitle.WhisperModelStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Builds the database, stores and repositories once per process; screens and the playback service
 * reach them through the application.
 */
class AppContainer(context: Context) {
    /**
     * Only the application context is kept, so the container can outlive the activity or service
     * that created it.
     */
    val appContext: Context = context.applicationContext
    /**
     * With SupervisorJob, one failed child coroutine does not cancel its siblings. Nothing here
     * cancels the scope, so work launched on it can run for the life of the process.
     */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * If the schema version changes and no migration is registered, every table is dropped and
     * recreated, and all stored data is lost.
     */
    val db: DramDatabase = Room.databaseBuilder(appContext, DramDatabase::class.java, "dram.db")
        .fallbackToDestructiveMigration(dropAllTables = true)
        .build()

    val assetStore = AssetStore(appContext)
    val themeRepository = ThemeRepository(appContext, db.themeDao(), assetStore)
    val libraryRepository = LibraryRepository(db.libraryDao())
    val searchRepository = SearchRepository(db.dramaDao(), db.subtitleDao(), db.libraryDao())
    val statsRepository = StatsRepository(db.statsDao())
    val playbackRepository = PlaybackRepository(db.dramaDao(), db.statsDao())
    val dramaRepository = DramaRepository(appContext, db, assetStore)
    val exportRepository = ExportRepository(appContext, db, assetStore, themeRepository)
    val webDavRepository = WebDavRepository(appContext, exportRepository)
    val aiSettingsRepository = AiSettingsRepository(appContext)
    val voskModelStore = VoskModelStore(appContext)
    val whisperModelStore = WhisperModelStore(appContext)
    val localAsrModelStore = LocalAsrModelStore(appContext)
}
