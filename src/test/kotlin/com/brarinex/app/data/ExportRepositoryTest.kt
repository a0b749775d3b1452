/*
 * Robolectric tests for full-data backup: export to a zip, and restore in merge or overwrite mode.
 * populateAndExport creates one of each record type: a background asset file, a theme that uses
 * it, a favorite in a folder, a tag assigned to a work, and a note in a collection. It then
 * exports everything to a zip in the cache directory. The tests restore into an emptied app, merge
 * back into the same populated app to check id remapping and reuse, and import an archive with one
 * broken section through AllDataImport.
 */
package com.brarinex.app.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.brarinex.app.data.db.FavoriteEntity
import com.brarinex.app.data.db.NoteEntity
import com.brarinex.app.data.repository.AllDataImport
import com.brarinex.app.data.repository.ExportSelection
import com.brarinex.app.data.repository.ImportMode
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.model.AssetType
import com.brarinex.app.model.TargetType
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExportRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val app = AppContainer(context)
    private val lib = app.db.libraryDao()
    private val all = ExportSelection(allData = true)
    /**
     * A small byte array whose restored copy must match exactly.
     */
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

    @After
    fun close() = app.db.close()

    /** Favorites, tags, notes and a theme with a background asset, exported to a zip. */
    private suspend fun populateAndExport(): Uri {
        val source = File(context.cacheDir, "bg.png").apply { writeBytes(png) }
        // importAsset returns the asset id, which the theme then lists as its background.
        val assetId = app.themeRepository.importAsset(AssetType.Background, "bg.png", Uri.fromFile(source), "image/png")
        app.themeRepository.saveTheme(SerializableThemeConfig(name = "Night", backgroundAssetIds = listOf(assetId)))
        val folder = app.libraryRepository.addFavoriteFolder("Best")
        app.libraryRepository.addFavorite(FavoriteEntity(type = "Work", workId = 7, title = "Drama", folderId = folder))
        app.libraryRepository.tagTarget(app.libraryRepository.addTag("calm"), TargetType.Work, 7)
        val note = app.libraryRepository.addNote(NoteEntity(targetType = "Work", targetId = 7, content = "good"))
        // addNoteCollection returns the new collection id, and the note is linked to it.
        app.libraryRepository.addNotesToCollection(listOf(note), app.libraryRepository.addNoteCollection("Top"))
        val zip = Uri.fromFile(File(context.cacheDir, "backup.zip"))
        app.exportRepository.exportTo(zip, all)
        return zip
    }

    @Test
    fun backupRestoresIntoEmptiedAppByMergeThenOverwrite() = runBlocking {
        val zip = populateAndExport()
        // Clearing the tables is moved off the test thread to the IO dispatcher. Deleting the
        // assets directory also removes the stored asset files, so the restore has to rewrite them
        // from the zip.
        withContext(Dispatchers.IO) { app.db.clearAllTables() }
        File(context.filesDir, "assets").deleteRecursively()

        val merged = app.exportRepository.importFrom(zip, all, ImportMode.Merge)
        // Each section restores exactly one item into the empty database.
        assertEquals(listOf(1, 1, 1, 1, 1), with(merged) { listOf(themes, assets, favorites, tags, notes) })
        val theme = app.db.themeDao().getThemes().single()
        val config = Json.decodeFromString(SerializableThemeConfig.serializer(), theme.configJson)
        // The theme's stored config must carry the id of its new row.
        assertEquals(theme.id, config.id)
        // The background reference must point at the restored asset row, whose bytes match the
        // original.
        val asset = app.db.themeDao().getAsset(config.backgroundAssetIds.single())!!
        assertArrayEquals(png, app.themeRepository.getAssetBytes(asset))
        val favorite = lib.getFavorites().single()
        // The favorite's folderId must point at the restored folder.
        assertEquals("Best", lib.getFavoriteFolders().single { it.id == favorite.folderId }.name)

        // Overwrite replaces the current rows instead of adding to them, so every table still
        // holds one row, including the tag assignment.
        val overwritten = app.exportRepository.importFrom(zip, all, ImportMode.Overwrite)
        assertEquals(1, overwritten.themes)
        assertEquals(
            listOf(1, 1, 1, 1, 1, 1),
            listOf(app.db.themeDao().getThemes(), app.db.themeDao().getAssets(), lib.getFavorites(), lib.getTags(), lib.getTagAssignments(), lib.getNotes()).map { it.size },
        )
    }

    @Test
    fun mergeIntoSameAppRemapsIdsAndReusesMatches() = runBlocking {
        val zip = populateAndExport()
        // The existing note is kept so it can be told apart from the copy the merge adds.
        val oldNote = lib.getNotes().single()
        app.exportRepository.importFrom(zip, all, ImportMode.Merge)

        // The same tag name, asset bytes and theme are reused; notes and collections get new rows.
        assertEquals(1, lib.getTags().size)
        assertEquals(1, app.db.themeDao().getAssets().size)
        assertEquals(1, app.db.themeDao().getThemes().size)
        val newNote = lib.getNotes().single { it.id != oldNote.id }
        val newCollection = lib.getNoteCollections().maxBy { it.id }
        val links = lib.getNoteCollectionAssignments()
        // There are two links: the original pairing and the new note's link to the new collection.
        assertEquals(2, links.size)
        assertEquals(newNote.id, links.single { it.collectionId == newCollection.id }.noteId)
        // The old note stays linked only to its old collection.
        assertNotEquals(newCollection.id, links.single { it.noteId == oldNote.id }.collectionId)
    }

    @Test
    fun fullRestoreKeepsSectionsWhoseFilesAreMissingOrUnreadable() = runBlocking {
        populateAndExport()
        // The archive holds just favorites.json with invalid JSON and no other section.
        val bytes = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("data/favorites.json"))
                zip.write("{".toByteArray())
                zip.closeEntry()
            }
        }.toByteArray()

        // The import runs within this test's coroutine scope.
        AllDataImport(bytes, app.exportRepository)(this)

        // The existing folder, favorite, tag and assignment all survive, because the unreadable or
        // missing sections are left untouched.
        assertEquals(listOf(1, 1, 1, 1), listOf(lib.getFavoriteFolders(), lib.getFavorites(), lib.getTags(), lib.getTagAssignments()).map { it.size })
        // The favorite keeps its link to a folder.
        assertNotEquals(null, lib.getFavorites().single().folderId)
    }
}
