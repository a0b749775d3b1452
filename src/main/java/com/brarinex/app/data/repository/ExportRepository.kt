/*
 * Packs the user's themes, style assets, library data, playback history and track progress into a
 * zip archive, and restores such an archive into the Room database. Export writes a manifest, one
 * JSON file per selected data group under data/, and each asset's bytes under assets/, named by
 * the asset's id. Import reads the archive twice, once for the JSON texts and once for only the
 * wanted asset binaries. It then applies all rows inside one database transaction and switches the
 * current theme only after that transaction. exportAllData and importAllData do the same work on
 * an in-memory byte array with every group selected.
 */
package com.brarinex.app.data.repository

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import com.brarinex.app.data.asset.AssetStore
import com.brarinex.app.data.asset.StoredAsset
import com.brarinex.app.data.db.AssetEntity
import com.brarinex.app.data.db.DramDatabase
import com.brarinex.app.data.db.FavoriteEntity
import com.brarinex.app.data.db.FavoriteFolderEntity
import com.brarinex.app.data.db.NoteCollectionAssignmentEntity
import com.brarinex.app.data.db.NoteCollectionEntity
import com.brarinex.app.data.db.NoteEntity
import com.brarinex.app.data.db.PlaybackRecordEntity
import com.brarinex.app.data.db.TagAssignmentEntity
import com.brarinex.app.data.db.TagEntity
import com.brarinex.app.data.db.ThemeEntity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Exports and restores the library, playback, style, and asset data owned by Dram. */
class ExportRepository(
    private val context: Context,
    internal val database: DramDatabase,
    internal val assetStore: AssetStore,
    private val themeRepository: ThemeRepository,
) {
    /**
     * ignoreUnknownKeys lets a package that carries extra fields still decode. prettyPrint keeps
     * every JSON entry in the archive readable by a person.
     */
    internal val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    /**
     * Runs on the IO dispatcher because it does database queries and stream copies. Every group is
     * written when selection.allData is set; otherwise only the groups whose own flag is set are
     * written.
     */
    suspend fun exportTo(destination: Uri, selection: ExportSelection): Unit = withContext(Dispatchers.IO) {
        val themeDao = database.themeDao()
        val libraryDao = database.libraryDao()
        val statsDao = database.statsDao()
        val dramaDao = database.dramaDao()
        val wantThemes = selection.allData || selection.themes
        val wantBackgrounds = selection.allData || selection.backgrounds
        val wantFonts = selection.allData || selection.fonts
        // Either icon flag brings in both "Icon" and "BottomNavIcon" assets, so asking for one
        // icon kind also exports the other.
        val wantIcons = selection.allData || selection.iconPack || selection.bottomNavIcons
        val themes = if (wantThemes) themeDao.getThemes() else emptyList()
        // Theme assets are only collected when themes are exported, because themes stays empty
        // otherwise.
        val referenced = themes.flatMap { referencedAssetIds(it.configJson) }.toSet()
        // An asset goes out if an exported theme references it, or if its type matches a selected
        // asset group. For example, with only fonts selected, themes and referenced are empty, so
        // only rows of type "Font" are kept.
        val assetsToExport = themeDao.getAssets().filter { asset ->
            asset.id in referenced || (wantBackgrounds && asset.type == "Background") ||
                (wantFonts && asset.type == "Font") ||
                (wantIcons && (asset.type == "Icon" || asset.type == "BottomNavIcon"))
        }
        // If the resolver returns no stream, the function returns without writing anything and
        // without an error.
        context.contentResolver.openOutputStream(destination)?.use { output ->
            ZipOutputStream(output).use { zip ->
                writeJson(zip, "manifest.json", ExportManifest(selection = selection))
                // data/themes.json is written only when themes are wanted, so an archive with no
                // themes has no such entry at all.
                if (wantThemes) writeJson(zip, "data/themes.json", themes)
                // The asset list is written before the binaries. Import needs this list to decide
                // which assets/ entries to keep.
                if (assetsToExport.isNotEmpty()) {
                    writeJson(zip, "data/assets.json", assetsToExport)
                    assetsToExport.forEach { asset ->
                        val stream = openAssetStream(asset) ?: return@forEach
                        // The id before "__" is what import uses to match a binary to its row. For
                        // example, asset 12 named "bg/a.png" with a uri ending ".jpg" becomes
                        // "assets/12__bg_a.png.jpg".
                        zip.putNextEntry(ZipEntry("assets/${asset.id}__${exportAssetName(asset)}"))
                        stream.use { it.copyTo(zip) }
                        zip.closeEntry()
                    }
                }
                // Folders and favorites go out as a pair, so that favorites can be restored
                // together with the folders they belong to.
                if (selection.allData || selection.favorites) {
                    writeJson(zip, "data/favorite-folders.json", libraryDao.getFavoriteFolders())
                    writeJson(zip, "data/favorites.json", libraryDao.getFavorites())
                }
                if (selection.allData || selection.tags) {
                    writeJson(zip, "data/tags.json", libraryDao.getTags())
                    writeJson(zip, "data/tag-assignments.json", libraryDao.getTagAssignments())
                }
                if (selection.allData || selection.notes) {
                    writeJson(zip, "data/notes.json", libraryDao.getNotes())
                    writeJson(zip, "data/note-collections.json", libraryDao.getNoteCollections())
                    writeJson(zip, "data/note-collection-assignments.json", libraryDao.getNoteCollectionAssignments())
                }
                if (selection.allData || selection.playbackRecords) writeJson(zip, "data/playback-records.json", statsDao.getAllRecords())
                // Only tracks with progressMillis above zero are exported, stored as track id and
                // position pairs. Tracks with zero progress leave no entry behind.
                if (selection.allData || selection.playbackProgress) {
                    writeJson(
                        zip,
                        "data/playback-progress.json",
                        dramaDao.getAllTracks()
                            .filter { it.progressMillis > 0 }
                            .map { ProgressExport(it.id, it.progressMillis) },
                    )
                }
                // The README entry is written last, after every other entry has been closed.
                zip.putNextEntry(ZipEntry("README.txt"))
                zip.write("听 Dram 数据包 v3：包含所选数据 JSON 与 assets/ 下的图片/字体二进制，换设备导入即可原样复现。".toByteArray())
                zip.closeEntry()
            }
        }
    }

    /**
     * Restores a package: ids are remapped to fresh rows and asset bytes are stored again
     * (see restorePackage).
     */
    suspend fun importFrom(
        source: Uri,
        selection: ExportSelection,
        mode: ImportMode = ImportMode.Merge,
    ): ImportResult = withContext(Dispatchers.IO) {
        // The first pass fills this map through JsonEntryReader. Every later lookup, such as the
        // one for "data/assets.json", reads from it by entry path.
        val texts = HashMap<String, String>()
        val readable = JsonEntryReader(texts)
        // readZip returns false only when the resolver gives no input stream. In that case nothing
        // is imported, and the result reports zero counts with the success flag false.
        if (!readZip(source) { entry, zip -> readable(entry, zip) }) {
            return@withContext ImportResult(0, 0, 0, 0, 0, 0, 0, false)
        }
        val wantThemes = selection.allData || selection.themes
        // A missing or unparsable asset list decodes to null, and orEmpty turns that into no
        // assets. The rows are then narrowed to the groups the selection asks for.
        val importedAssetRows = decode<List<AssetEntity>>(texts["data/assets.json"]).orEmpty()
            .filter { asset -> assetWanted(asset, selection, wantThemes) }
        val wantedAssetIds = importedAssetRows.map { it.id }.toHashSet()
        val stored = HashMap<Long, StoredAsset>()
        // A ZipInputStream only reads forward, and the binaries may come before the asset list in
        // the archive. So the archive is read a second time, now that the wanted ids are known.
        // This pass is skipped when no asset is wanted.
        if (wantedAssetIds.isNotEmpty()) {
            val restore = AssetEntryImporter(wantedAssetIds, importedAssetRows, stored, this@ExportRepository)
            readZip(source) { entry, zip -> restore(entry, zip) }
        }
        // The counts are passed into restorePackage as mutable holders so it can write its totals
        // back. Each starts at 0.
        val themeCount = Ref.IntRef()
        val assetCount = Ref.IntRef()
        val favCount = Ref.IntRef()
        val tagCount = Ref.IntRef()
        val noteCount = Ref.IntRef()
        val recordCount = Ref.IntRef()
        val progressCount = Ref.IntRef()
        // A LongRef starts at 0, so a theme switch happens only if restorePackage stores a
        // positive theme id here.
        val currentThemeTarget = Ref.LongRef()
        val scope = this
        // Every row change runs in a single Room transaction, so an exception thrown inside
        // restorePackage rolls back all the database writes of this import.
        database.withTransaction {
            restorePackage(
                mode, wantThemes, database.themeDao(), selection, database.libraryDao(), database.statsDao(),
                importedAssetRows, assetCount, texts, tagCount, stored, scope, currentThemeTarget, themeCount,
                favCount, noteCount, recordCount, database.dramaDao(), progressCount,
            )
        }
        // The current theme is set after the transaction has finished, so it is only switched once
        // the imported rows are committed.
        if (currentThemeTarget.element > 0) themeRepository.setCurrentTheme(currentThemeTarget.element)
        // The final argument is true whenever the first pass captured at least one entry text.
        ImportResult(
            themeCount.element, assetCount.element, favCount.element, tagCount.element, noteCount.element,
            recordCount.element, progressCount.element, true, texts.isNotEmpty(),
        )
    }

    /** Earlier import that keeps the exported ids; importFrom replaced it. */
    @Suppress("unused")
    private suspend fun importFromKeepingIds(
        source: Uri,
        selection: ExportSelection,
        mode: ImportMode = ImportMode.Merge,
    ): ImportResult = withContext(Dispatchers.IO) {
        val entries = hashMapOf<String, String>()
        val readable = readZip(source) { entry, reader -> entries[entry.name] = reader.readBytes().toString(Charsets.UTF_8) }
        if (!readable) {
            return@withContext ImportResult(0, 0, 0, 0, 0, 0, 0, false)
        }
        val themeDao = database.themeDao()
        val libraryDao = database.libraryDao()
        val statsDao = database.statsDao()
        val dramaDao = database.dramaDao()
        val wantThemes = selection.allData || selection.themes
        val packageAssets = decode<List<AssetEntity>>(entries["data/assets.json"]).orEmpty()
        val wantedAssetIds = packageAssets
            .filter { asset -> assetWanted(asset, selection, wantThemes) }
            .map { it.id }
            .toHashSet()
        val assetBytes = hashMapOf<Long, ByteArray>()
        if (wantedAssetIds.isNotEmpty()) {
            readZip(source) { entry, reader ->
                val name = entry.name
                if (name.startsWith("assets/")) {
                    val assetId = name.removePrefix("assets/").substringBefore("__").toLongOrNull()
                    if (assetId != null && assetId in wantedAssetIds) assetBytes[assetId] = reader.readBytes()
                }
            }
        }
        var currentThemeTarget = -1L
        var themeCount = 0
        var assetCount = 0
        var favCount = 0
        var tagCount = 0
        var noteCount = 0
        var recordCount = 0
        var progressCount = 0
        database.withTransaction {
            if (mode != ImportMode.Merge) {
                if (wantThemes || selection.allData) {
                    themeDao.getThemes()
                        .filter { !it.builtIn }
                        .forEach { theme ->
                            referencedAssetIds(theme.configJson).forEach { id ->
                                themeDao.getAsset(id)?.let {
                                    assetStore.deleteFile(it.uri)
                                    themeDao.deleteAsset(it.id)
                                }
                            }
                            themeDao.deleteTheme(theme.id)
                        }
                }
                if (!wantThemes || selection.allData) {
                    themeDao.getAssets().forEach { asset ->
                        if (assetWanted(asset, selection, wantThemes = false)) {
                            assetStore.deleteFile(asset.uri)
                            themeDao.deleteAsset(asset.id)
                        }
                    }
                }
                if (selection.allData || selection.favorites) {
                    libraryDao.clearFavorites()
                    libraryDao.clearFavoriteFolders()
                }
                if (selection.allData || selection.tags) {
                    libraryDao.clearTagAssignments()
                    libraryDao.clearTags()
                }
                if (selection.allData || selection.notes) {
                    libraryDao.clearNoteCollectionAssignments()
                    libraryDao.clearNoteCollections()
                    libraryDao.clearNotes()
                }
                if (selection.allData || selection.playbackRecords) statsDao.clearPlaybackRecords()
                if (selection.allData || selection.playbackProgress) dramaDao.clearAllProgress()
            }

            // Asset rows keep their IDs so theme configs still point at them.
            packageAssets
                .filter { asset -> assetWanted(asset, selection, wantThemes) }
                .forEach { oldAsset ->
                    val bytes = assetBytes[oldAsset.id] ?: return@forEach
                    val newUri = assetStore.importBytes(bytes, oldAsset.name, oldAsset.mimeType).path
                    themeDao.upsertAsset(oldAsset.copy(uri = newUri))
                    assetCount++
                }
            if (wantThemes) {
                val existingThemes = themeDao.getThemes()
                val packageThemes = decode<List<ThemeEntity>>(entries["data/themes.json"]).orEmpty()
                packageThemes.forEach { theme ->
                    // Merging skips themes whose settings already exist.
                    val candidate = decode<SerializableThemeConfig>(theme.configJson)
                    val duplicate = mode == ImportMode.Merge && candidate != null &&
                        existingThemes.any { configEquivalent(it.configJson, candidate) }
                    if (!duplicate) {
                        val newThemeId = themeDao.upsertTheme(theme.copy(id = 0))
                        themeCount++
                        if (packageThemes.size == 1) currentThemeTarget = newThemeId
                    }
                }
            }
            if (selection.allData || selection.favorites) {
                decode<List<FavoriteFolderEntity>>(entries["data/favorite-folders.json"]).orEmpty()
                    .forEach { libraryDao.upsertFavoriteFolder(it) }
                decode<List<FavoriteEntity>>(entries["data/favorites.json"]).orEmpty().forEach { favorite ->
                    libraryDao.upsertFavorite(favorite)
                    favCount++
                }
            }
            if (selection.allData || selection.tags) {
                val assignments = decode<List<TagAssignmentEntity>>(entries["data/tag-assignments.json"]).orEmpty()
                decode<List<TagEntity>>(entries["data/tags.json"]).orEmpty().forEach { oldTag ->
                    val newTagId = libraryDao.insertTag(oldTag.copy(id = 0))
                    assignments
                        .filter { it.tagId == oldTag.id }
                        .forEach { libraryDao.upsertTagAssignment(it.copy(id = 0, tagId = newTagId)) }
                    tagCount++
                }
            }
            if (selection.allData || selection.notes) {
                decode<List<NoteEntity>>(entries["data/notes.json"]).orEmpty().forEach { note ->
                    libraryDao.upsertNote(note)
                    noteCount++
                }
                decode<List<NoteCollectionEntity>>(entries["data/note-collections.json"]).orEmpty()
                    .forEach { libraryDao.upsertNoteCollection(it) }
                decode<List<NoteCollectionAssignmentEntity>>(entries["data/note-collection-assignments.json"]).orEmpty()
                    .forEach { libraryDao.insertNoteCollectionAssignment(it) }
            }
            if (selection.allData || selection.playbackRecords) {
                decode<List<PlaybackRecordEntity>>(entries["data/playback-records.json"]).orEmpty().forEach { record ->
                    statsDao.insertPlaybackRecord(record.copy(id = 0))
                    recordCount++
                }
            }
            if (selection.allData || selection.playbackProgress) {
                decode<List<ProgressExport>>(entries["data/playback-progress.json"]).orEmpty().forEach { progress ->
                    val track = dramaDao.getTrack(progress.trackId)
                    if (track != null) {
                        dramaDao.updateTrack(track.copy(progressMillis = progress.progressMillis))
                        progressCount++
                    }
                }
            }
        }
        if (currentThemeTarget > 0) themeRepository.setCurrentTheme(currentThemeTarget)
        ImportResult(themeCount, assetCount, favCount, tagCount, noteCount, recordCount, progressCount, true, entries.keys.any { it.endsWith(".json") })
    }

    /** Collects only asset IDs explicitly referenced by the theme's JSON config. */
    private fun referencedAssetIds(configJson: String): List<Long> {
        // A config that fails to parse yields no ids rather than an exception, so one bad theme
        // does not stop an export.
        val config = runCatching { json.decodeFromString<SerializableThemeConfig>(configJson) }.getOrNull()
            ?: return emptyList()
        // The result can hold the same id more than once, for example the same icon listed under
        // two keys. Callers turn it into a set.
        return (
            config.backgroundAssetIds +
                config.iconAssetMap.values.flatten() +
                listOfNotNull(
                    config.fontAssetId,
                    config.desktopLyricsBgImageAssetId,
                    config.detailHeaderBackgroundAssetId,
                    config.sliderThumbAssetId,
                    config.playerRecordCoverAssetId,
                    config.profileAvatarAssetId,
                    config.profileFrameAssetId,
                )
            )
    }

    /** Compares a stored theme config with a candidate while ignoring the ID. */
    internal fun configEquivalent(existingJson: String, candidate: SerializableThemeConfig): Boolean =
        runCatching {
            // Both sides have their id set to 0, so two themes with the same settings but
            // different ids count as equal. A stored config that cannot be parsed is never equal
            // to the candidate.
            json.decodeFromString<SerializableThemeConfig>(existingJson).copy(id = 0L) == candidate.copy(id = 0L)
        }.getOrDefault(false)

    /**
     * When themes or all data are selected, every asset passes whatever its type. Otherwise an
     * asset passes only if its type matches the flag of its own group.
     */
    private fun assetWanted(asset: AssetEntity, selection: ExportSelection, wantThemes: Boolean): Boolean =
        wantThemes || selection.allData ||
            (asset.type == "Background" && selection.backgrounds) ||
            (asset.type == "Font" && selection.fonts) ||
            (asset.type == "Icon" && selection.iconPack) ||
            (asset.type == "BottomNavIcon" && selection.bottomNavIcons)

    private suspend fun readZip(source: Uri, onEntry: suspend (ZipEntry, ZipInputStream) -> Unit): Boolean {
        // Exceptions from reading the zip itself are not caught here and reach the caller.
        val input = context.contentResolver.openInputStream(source) ?: return false
        input.use { stream ->
            ZipInputStream(stream).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    // Directory entries are never passed to the callback.
                    if (!entry.isDirectory) onEntry(entry, zip)
                    // Closing each entry moves the stream past any bytes the callback did not
                    // read, so the next entry is found correctly.
                    zip.closeEntry()
                    entry = zip.nextEntry
                }
            }
        }
        // Returns true even for an archive with no entries.
        return true
    }

    /**
     * A plain file path is tried first and a content Uri second. Any exception during opening
     * yields null, and the caller then skips the asset.
     */
    private fun openAssetStream(asset: AssetEntity): InputStream? = runCatching {
        File(asset.uri).takeIf { it.exists() }?.inputStream()
            ?: context.contentResolver.openInputStream(Uri.parse(asset.uri))
    }.getOrNull()

    /**
     * Slashes are replaced so the name cannot add extra folders inside assets/. A blank name
     * becomes "asset".
     */
    private fun safeName(name: String): String = name.replace('/', '_').ifBlank { "asset" }

    private fun exportAssetName(asset: AssetEntity): String {
        val base = safeName(asset.name)
        // The extension is the text after the last dot in the uri, and it is kept only if it has 1
        // to 8 characters. With no dot, the name is returned unchanged.
        val extension = asset.uri.substringAfterLast('.', "").takeIf { it.isNotBlank() && it.length <= 8 } ?: return base
        // The extension is added only when the name does not already end with it, ignoring case.
        // For example, "a.PNG" with the uri extension "png" stays "a.PNG", while "a" becomes
        // "a.png".
        return if (base.substringAfterLast('.', "").equals(extension, ignoreCase = true)) base else "$base.$extension"
    }

    /**
     * Returns null both for a missing entry (a null text) and for text that fails to decode.
     * Callers treat both cases alike through orEmpty.
     */
    private inline fun <reified T> decode(text: String?): T? = text?.let { runCatching { json.decodeFromString<T>(it) }.getOrNull() }

    /**
     * The value is encoded as its reified type and written as one whole entry. The entry is closed
     * here, so calls can follow one another without any extra handling.
     */
    private inline fun <reified T> writeJson(zip: ZipOutputStream, path: String, value: T) {
        zip.putNextEntry(ZipEntry(path))
        zip.write(json.encodeToString(value).toByteArray())
        zip.closeEntry()
    }

    /**
     * Builds the same layout as exportTo with every group selected, but in memory, and returns the
     * archive's bytes.
     */
    suspend fun exportAllData(): ByteArray = withContext(Dispatchers.IO) {
        val out = ByteArrayOutputStream()
        val sel = ExportSelection(allData = true)
        val themeDao = database.themeDao()
        val libraryDao = database.libraryDao()
        val statsDao = database.statsDao()
        val dramaDao = database.dramaDao()
        val themesList = themeDao.getThemes()
        val referenced = themesList.flatMap { referencedAssetIds(it.configJson) }.toSet()
        // sel.allData is always true here, so the filter keeps every asset row, not only the ones
        // that themes reference.
        val assetsToExport = themeDao.getAssets().filter { asset ->
            asset.id in referenced || sel.allData || sel.backgrounds || sel.fonts || sel.iconPack || sel.bottomNavIcons
        }
        ZipOutputStream(out).use { zip ->
            writeJson(zip, "manifest.json", ExportManifest(selection = sel))
            // Unlike exportTo, this writes no themes entry when there are no themes at all.
            if (themesList.isNotEmpty()) writeJson(zip, "data/themes.json", themesList)
            if (assetsToExport.isNotEmpty()) {
                writeJson(zip, "data/assets.json", assetsToExport)
                assetsToExport.forEach { asset ->
                    val stream = openAssetStream(asset) ?: return@forEach
                    zip.putNextEntry(ZipEntry("assets/${asset.id}__${exportAssetName(asset)}"))
                    stream.use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            // All library, statistics and progress groups are written every time, even when they
            // are empty lists.
            writeJson(zip, "data/favorite-folders.json", libraryDao.getFavoriteFolders())
            writeJson(zip, "data/favorites.json", libraryDao.getFavorites())
            writeJson(zip, "data/tags.json", libraryDao.getTags())
            writeJson(zip, "data/tag-assignments.json", libraryDao.getTagAssignments())
            writeJson(zip, "data/notes.json", libraryDao.getNotes())
            writeJson(zip, "data/note-collections.json", libraryDao.getNoteCollections())
            writeJson(zip, "data/note-collection-assignments.json", libraryDao.getNoteCollectionAssignments())
            writeJson(zip, "data/playback-records.json", statsDao.getAllRecords())
            writeJson(
                zip,
                "data/playback-progress.json",
                dramaDao.getAllTracks()
                    .filter { it.progressMillis > 0 }
                    .map { ProgressExport(it.id, it.progressMillis) },
            )
            zip.putNextEntry(ZipEntry("README.txt"))
            // The README here holds only the short package title, without the longer description
            // that exportTo writes.
            zip.write("听 Dram 数据包 v3".toByteArray())
            zip.closeEntry()
        }
        // The bytes are read after the use block has closed the zip stream. Closing writes the
        // zip's central directory, so the archive is complete only at this point.
        out.toByteArray()
    }

    /**
     * Imports every group in the default Merge mode.
     */
    suspend fun importAllData(bytes: ByteArray): ImportResult = withContext(Dispatchers.IO) {
        // The import reads from a Uri, so the package is staged in the cache directory.
        val file = File.createTempFile("import", ".zip", context.cacheDir)
        try {
            file.writeBytes(bytes)
            // importFrom reads the file twice through the resolver, which is why the bytes must be
            // on disk first.
            importFrom(Uri.fromFile(file), ExportSelection(allData = true))
        } finally {
            // The temp file is deleted even when the import throws.
            file.delete()
        }
    }
}
