/*
 * Restores an exported package into the database: it optionally clears the selected tables, then
 * materializes asset rows from stored files and reinserts themes, tags, favorites, notes, playback
 * records and progress decoded from the package's JSON texts. Each section maps old ids to new
 * ids, so references like asset ids in theme configs, tag ids in assignments and folder ids in
 * favorites point at the freshly inserted rows. Order matters: assets are remapped before themes,
 * and parent rows are inserted before the links that use them. Totals go back to the caller
 * through the Ref holders.
 */
package com.brarinex.app.data.repository

import com.brarinex.app.data.asset.StoredAsset
import com.brarinex.app.data.db.AssetEntity
import com.brarinex.app.data.db.DramaDao
import com.brarinex.app.data.db.FavoriteEntity
import com.brarinex.app.data.db.FavoriteFolderEntity
import com.brarinex.app.data.db.LibraryDao
import com.brarinex.app.data.db.NoteCollectionAssignmentEntity
import com.brarinex.app.data.db.NoteCollectionEntity
import com.brarinex.app.data.db.NoteEntity
import com.brarinex.app.data.db.PlaybackRecordEntity
import com.brarinex.app.data.db.StatsDao
import com.brarinex.app.data.db.TagAssignmentEntity
import com.brarinex.app.data.db.TagEntity
import com.brarinex.app.data.db.ThemeDao
import com.brarinex.app.data.db.ThemeEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.ListSerializer

/**
 * The Ref parameters act as out-values the caller reads after the call returns.
 */
internal suspend fun ExportRepository.restorePackage(
    mode: ImportMode,
    wantThemes: Boolean,
    themeDao: ThemeDao,
    selection: ExportSelection,
    libraryDao: LibraryDao,
    statsDao: StatsDao,
    importedAssetRows: List<AssetEntity>,
    assetCount: Ref.IntRef,
    texts: HashMap<String, String>,
    tagCount: Ref.IntRef,
    stored: HashMap<Long, StoredAsset>,
    scope: CoroutineScope,
    currentThemeTarget: Ref.LongRef,
    themeCount: Ref.IntRef,
    favCount: Ref.IntRef,
    noteCount: Ref.IntRef,
    recordCount: Ref.IntRef,
    dramaDao: DramaDao,
    progressCount: Ref.IntRef,
) {
    // Only the selected sections are wiped, and link tables are cleared before the tables they
    // point at; assets and playback progress are not cleared here.
    if (mode == ImportMode.Overwrite) {
        if (wantThemes) themeDao.clearThemes()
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
    }

    // materialize assets, old id -> new id
    val assetRemap = HashMap<Long, Long>()
    // Rows without a stored file are skipped and get no remap entry, so later references to them
    // are dropped. An existing asset with the same content hash and type is reused instead of
    // inserted, e.g. imported asset 7 whose hash matches existing row 42 gives assetRemap[7] = 42.
    for (a in importedAssetRows) {
        val sf = stored[a.id] ?: continue
        val existing = themeDao.getAssetByHashAndType(sf.contentHash, a.type)
        val newId = existing?.id ?: themeDao.upsertAsset(
            a.copy(id = 0, uri = sf.path, contentHash = sf.contentHash),
        )
        assetRemap[a.id] = newId
    }
    // This counts reused assets as well as newly inserted ones.
    assetCount.element = assetRemap.size

    // themes
    if (wantThemes) {
        val existingThemes = themeDao.getThemes()
        // A missing entry or a file that fails to decode yields an empty list, so one malformed
        // entry skips the whole section; every section below follows this pattern.
        val themes = texts["data/themes.json"]
            ?.let { runCatching { json.decodeFromString(ListSerializer(ThemeEntity.serializer()), it) }.getOrNull() }
            ?: emptyList()
        for (theme in themes) {
            // A theme whose config JSON cannot be decoded is skipped without being counted.
            val cfg = runCatching {
                json.decodeFromString(SerializableThemeConfig.serializer(), theme.configJson)
            }.getOrNull() ?: continue
            // Asset references that have no mapping become null or are removed from lists, and
            // icon entries left with no ids are dropped. For example, backgroundAssetIds [3, 9]
            // with only 3 mapped to 15 become [15].
            val remapped = cfg.copy(
                id = 0,
                fontAssetId = cfg.fontAssetId?.let { assetRemap[it] },
                backgroundAssetIds = cfg.backgroundAssetIds.mapNotNull { assetRemap[it] },
                iconAssetMap = cfg.iconAssetMap.mapValues { (_, ids) ->
                    ids.mapNotNull { assetRemap[it] }
                }.filterValues { it.isNotEmpty() },
                desktopLyricsBgImageAssetId = cfg.desktopLyricsBgImageAssetId?.let { assetRemap[it] },
                detailHeaderBackgroundAssetId = cfg.detailHeaderBackgroundAssetId?.let { assetRemap[it] },
                sliderThumbAssetId = cfg.sliderThumbAssetId?.let { assetRemap[it] },
                playerRecordCoverAssetId = cfg.playerRecordCoverAssetId?.let { assetRemap[it] },
                profileAvatarAssetId = cfg.profileAvatarAssetId?.let { assetRemap[it] },
                profileFrameAssetId = cfg.profileFrameAssetId?.let { assetRemap[it] },
            )
            // Duplicates are sought only among themes present before this loop began, so two
            // identical themes in one package are both inserted.
            val duplicate = existingThemes.firstOrNull { existing ->
                existing.name == theme.name && configEquivalent(existing.configJson, remapped)
            }
            val targetThemeId = duplicate?.id ?: run {
                // The theme is stored once to obtain its row id, then stored again with that id
                // written into the config, so the saved configJson carries the same id as its row.
                val newId = themeDao.upsertTheme(
                    theme.copy(id = 0, configJson = json.encodeToString(SerializableThemeConfig.serializer(), remapped)),
                )
                themeDao.upsertTheme(
                    theme.copy(
                        id = newId,
                        configJson = json.encodeToString(SerializableThemeConfig.serializer(), remapped.copy(id = newId)),
                    ),
                )
                newId
            }
            // After the loop this holds the target of the last theme processed, whether reused or
            // new.
            currentThemeTarget.element = targetThemeId
            themeCount.element += 1
        }
    }

    // tags
    if (selection.allData || selection.tags) {
        val tagRemap = HashMap<Long, Long>()
        val tags = texts["data/tags.json"]
            ?.let { runCatching { json.decodeFromString(ListSerializer(TagEntity.serializer()), it) }.getOrNull() }
            ?: emptyList()
        for (t in tags) {
            // Tags are matched by name. When insertTag returns -1, the name is looked up again,
            // and the tag stays unmapped if that lookup also fails.
            var newId = libraryDao.getTagByName(t.name)?.id
            if (newId == null) {
                val inserted = libraryDao.insertTag(t.copy(id = 0))
                newId = if (inserted != -1L) inserted else libraryDao.getTagByName(t.name)?.id
            }
            // tagCount below counts every mapped tag, including ones that already existed.
            if (newId != null && newId > 0) tagRemap[t.id] = newId
        }
        val assignments = texts["data/tag-assignments.json"]
            ?.let { runCatching { json.decodeFromString(ListSerializer(TagAssignmentEntity.serializer()), it) }.getOrNull() }
            ?: emptyList()
        for (a in assignments) {
            // Assignments whose tag was not mapped are skipped; their other fields are copied
            // unchanged.
            val newTagId = tagRemap[a.tagId] ?: continue
            libraryDao.upsertTagAssignment(a.copy(id = 0, tagId = newTagId))
        }
        tagCount.element = tagRemap.size
    }

    // favorites
    if (selection.allData || selection.favorites) {
        val folderRemap = HashMap<Long, Long>()
        val folders = texts["data/favorite-folders.json"]
            ?.let { runCatching { json.decodeFromString(ListSerializer(FavoriteFolderEntity.serializer()), it) }.getOrNull() }
            ?: emptyList()
        for (f in folders) {
            // Folders are always inserted as new rows with no name matching, so a repeated import
            // outside overwrite mode adds them again.
            folderRemap[f.id] = libraryDao.upsertFavoriteFolder(f.copy(id = 0))
        }
        val favs = texts["data/favorites.json"]
            ?.let { runCatching { json.decodeFromString(ListSerializer(FavoriteEntity.serializer()), it) }.getOrNull() }
            ?: emptyList()
        for (f in favs) {
            // A favorite whose folder was not in the package's folder list ends up with a null
            // folderId, and each favorite is counted whatever the upsert returns.
            libraryDao.upsertFavorite(f.copy(id = 0, folderId = f.folderId?.let { folderRemap[it] }))
            favCount.element += 1
        }
    }

    // notes + note collections + collection links
    if (selection.allData || selection.notes) {
        val noteRemap = HashMap<Long, Long>()
        val notes = texts["data/notes.json"]
            ?.let { runCatching { json.decodeFromString(ListSerializer(NoteEntity.serializer()), it) }.getOrNull() }
            ?: emptyList()
        for (n in notes) {
            // Every note is counted, but only a positive new id is mapped, so links to notes
            // without one are skipped below.
            val newId = libraryDao.upsertNote(n.copy(id = 0))
            if (newId > 0) noteRemap[n.id] = newId
            noteCount.element += 1
        }
        val collectionRemap = HashMap<Long, Long>()
        val collections = texts["data/note-collections.json"]
            ?.let { runCatching { json.decodeFromString(ListSerializer(NoteCollectionEntity.serializer()), it) }.getOrNull() }
            ?: emptyList()
        for (c in collections) {
            val newId = libraryDao.upsertNoteCollection(c.copy(id = 0))
            if (newId > 0) collectionRemap[c.id] = newId
        }
        val collAssignments = texts["data/note-collection-assignments.json"]
            ?.let { runCatching { json.decodeFromString(ListSerializer(NoteCollectionAssignmentEntity.serializer()), it) }.getOrNull() }
            ?: emptyList()
        for (a in collAssignments) {
            // A link is recreated only when both its collection and its note were mapped; it is
            // built fresh with just those two ids.
            val newCollectionId = collectionRemap[a.collectionId] ?: continue
            val newNoteId = noteRemap[a.noteId] ?: continue
            libraryDao.insertNoteCollectionAssignment(
                NoteCollectionAssignmentEntity(collectionId = newCollectionId, noteId = newNoteId),
            )
        }
    }

    // playback
    if (selection.allData || selection.playbackRecords) {
        val recs = texts["data/playback-records.json"]
            ?.let { runCatching { json.decodeFromString(ListSerializer(PlaybackRecordEntity.serializer()), it) }.getOrNull() }
            ?: emptyList()
        for (r in recs) {
            // Records are always inserted as new rows, so outside overwrite mode importing the
            // same package twice adds them again.
            statsDao.insertPlaybackRecord(r.copy(id = 0))
            recordCount.element += 1
        }
    }
    if (selection.allData || selection.playbackProgress) {
        val progresses = texts["data/playback-progress.json"]
            ?.let { runCatching { json.decodeFromString(ListSerializer(ProgressExport.serializer()), it) }.getOrNull() }
            ?: emptyList()
        for (p in progresses) {
            // Progress is applied by the exported track id without remapping, and each entry is
            // counted whether or not a matching track exists.
            dramaDao.updateProgress(p.trackId, p.progressMillis)
            progressCount.element += 1
        }
    }
}
