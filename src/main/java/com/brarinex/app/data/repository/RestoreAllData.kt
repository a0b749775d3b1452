/*
 * Restores the sections in a fixed order because later sections read id maps built by earlier
 * ones: folderIdMap feeds favorites, tagIdMap feeds tag assignments, and assetIdMap feeds themes.
 * Each section reads one data/ entry from texts. When that entry is missing or fails to decode,
 * the section writes nothing and also skips its clear step. Counters are only incremented here,
 * never reset. Notes, note collections, their links and playback records keep their exported ids,
 * while themes always get new ones.
 */
package com.brarinex.app.data.repository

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
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/**
 * 全量数据导入 — 恢复收藏分组/收藏/标签/笔记/播放记录/播放进度/资产/主题。
 * Overwrite 模式下先清空对应数据再导入，其余模式直接写入。
 * 各模块导入条目数累加到传入的计数器中。
 */

internal suspend fun restoreAllData(
    repository: ExportRepository,
    texts: HashMap<String, String>,
    mode: ImportMode,
    libraryDao: LibraryDao,
    themeDao: ThemeDao,
    favCount: Ref.IntRef,
    tagCount: Ref.IntRef,
    noteCount: Ref.IntRef,
    statsDao: StatsDao,
    recordCount: Ref.IntRef,
    dramaDao: DramaDao,
    progressCount: Ref.IntRef,
    assetCount: Ref.IntRef,
    scope: CoroutineScope,
    themeCount: Ref.IntRef
) {
    // ── 1. 收藏分组 ──
    val folders = texts["data/favorite-folders.json"]?.let {
        // A missing or unparsable file yields null, and then the existing folders are kept.
        runCatching {
            repository.json.decodeFromString<List<FavoriteFolderEntity>>(it)
        }.getOrNull()
    }
    // Clearing happens only once the folder list has decoded, so a backup without that file leaves
    // the existing folders in place.
    if (mode == ImportMode.Overwrite && folders != null) {
        libraryDao.let { dao ->
            dao.detachFavoritesFromFolder(0L)
            dao.clearFavoriteFolders()
        }
    }
    // This maps each exported folder id to the id returned by upsert. A folder whose upsert
    // returns -1 gets no entry.
    val folderIdMap = linkedMapOf<Long, Long>()
    folders.orEmpty().forEach { folder ->
        val newId = libraryDao.upsertFavoriteFolder(folder)
        if (newId != -1L) folderIdMap[folder.id] = newId
        // This counts every folder in the file, including those whose upsert returned -1. Folders
        // and favorites share favCount.
        favCount.element++ // 计入统计
    }

    // ── 2. 收藏 ──
    val favorites = texts["data/favorites.json"]?.let {
        runCatching { repository.json.decodeFromString<List<FavoriteEntity>>(it) }.getOrNull()
    }
    // Favorites are cleared based only on their own file, whether or not the folder file decoded.
    if (mode == ImportMode.Overwrite && favorites != null) {
        libraryDao.clearFavorites()
    }
    favorites.orEmpty().forEach { fav ->
        val mapped = fav.copy(folderId = fav.folderId?.let { folderIdMap[it] })
        libraryDao.upsertFavorite(mapped)
        // Each favorite adds to the same counter as the folders.
        favCount.element++
    }

    // ── 3. 标签 ──
    val tags = texts["data/tags.json"]?.let {
        runCatching { repository.json.decodeFromString<List<TagEntity>>(it) }.getOrNull()
    }
    val tagAssignments = texts["data/tag-assignments.json"]?.let {
        runCatching {
            repository.json.decodeFromString<List<TagAssignmentEntity>>(it)
        }.getOrNull()
    } ?: emptyList()
    // Without a decoded tag list, tagIdMap stays empty and every assignment below is skipped, so
    // no tag data changes.
    if (mode == ImportMode.Overwrite && tags != null) {
        libraryDao.clearTagAssignments()
        libraryDao.clearTags()
    }
    val tagIdMap = linkedMapOf<Long, Long>()
    tags.orEmpty().forEach { tag ->
        val existing = libraryDao.getTagByName(tag.name)
        val newId = existing?.id ?: libraryDao.insertTag(tag)
        if (newId != -1L) tagIdMap[tag.id] = newId
        tagCount.element++
    }
    tagAssignments.forEach { asn ->
        val mappedTagId = tagIdMap[asn.tagId] ?: return@forEach
        libraryDao.upsertTagAssignment(asn.copy(tagId = mappedTagId))
    }

    // ── 4. 笔记 ──
    texts["data/notes.json"]?.let { json ->
        runCatching {
            repository.json.decodeFromString<List<NoteEntity>>(json)
        }.getOrNull()?.let { notes ->
            if (mode == ImportMode.Overwrite) {
                // Overwrite also empties note collections and their links whenever notes decode,
                // even if the collection files are absent.
                libraryDao.clearNoteCollectionAssignments()
                libraryDao.clearNoteCollections()
                libraryDao.clearNotes()
            }
            notes.forEach {
                libraryDao.upsertNote(it)
                noteCount.element++
            }
        }
    }
    // 集合
    texts["data/note-collections.json"]?.let { json ->
        runCatching {
            // Collections and their links are written with their exported ids and are never
            // counted. They are cleared only through the notes step above.
            repository.json.decodeFromString<List<NoteCollectionEntity>>(json)
        }.getOrNull()?.forEach { libraryDao.upsertNoteCollection(it) }
    }
    texts["data/note-collection-assignments.json"]?.let { json ->
        runCatching {
            // Links are inserted with their exported collection and note ids unchanged, so they
            // match only rows that kept those ids.
            repository.json.decodeFromString<List<NoteCollectionAssignmentEntity>>(json)
        }.getOrNull()?.forEach { libraryDao.insertNoteCollectionAssignment(it) }
    }

    // ── 5. 播放记录 ──
    texts["data/playback-records.json"]?.let { json ->
        runCatching {
            repository.json.decodeFromString<List<PlaybackRecordEntity>>(json)
        }.getOrNull()?.let { records ->
            if (mode == ImportMode.Overwrite) statsDao.clearPlaybackRecords()
            records.forEach {
                statsDao.insertPlaybackRecord(it)
                recordCount.element++
            }
        }
    }

    // ── 6. 播放进度 ──
    texts["data/playback-progress.json"]?.let { json ->
        runCatching {
            // Progress is never cleared. Each entry updates the track with the exported track id
            // and is counted even if no such track exists.
            repository.json.decodeFromString<List<ProgressExport>>(json)
        }.getOrNull()?.forEach { pe ->
            dramaDao.updateProgress(pe.trackId, pe.progressMillis)
            progressCount.element++
        }
    }

    // ── 7. 主题 ──
    // 先导入资产，再导入主题（主题依赖资产 ID 映射）
    val themeList = texts["data/themes.json"]?.let {
        runCatching {
            repository.json.decodeFromString<List<ThemeEntity>>(it)
        }.getOrNull()
    } ?: emptyList()

    // 导入资产（按 hash 去重）+ 映射表
    val assetIdMap = linkedMapOf<Long, Long>()
    val assets = texts["data/assets.json"]?.let {
        runCatching {
            repository.json.decodeFromString<List<AssetEntity>>(it)
        }.getOrNull()
    } ?: emptyList()
    // Only themes are cleared here. Assets are kept and reused through the hash lookup below.
    if (mode == ImportMode.Overwrite) themeDao.clearThemes()
    assets.forEach { asset ->
        val existing = asset.contentHash?.let { themeDao.getAssetByHashAndType(it, asset.type) }
        // A new row is written as exported, with its id and uri included.
        val newId = existing?.id ?: themeDao.upsertAsset(asset)
        // The upsert result is stored without a -1 check.
        assetIdMap[asset.id] = newId
        assetCount.element++
    }

    // 导入主题（重映射 assetId 引用）
    themeList.forEach { theme ->
        val serializedConfig = runCatching {
            // If theme.configJson fails to parse, the theme is written unchanged and keeps its old
            // asset ids.
            repository.json.decodeFromString<SerializableThemeConfig>(theme.configJson)
        }.getOrNull()
        // Each reference missing from assetIdMap becomes null or is dropped. For example,
        // backgroundAssetIds [4, 9] with only 4 mapped to 12 becomes [12], and an icon slot left
        // with no ids is removed.
        if (serializedConfig != null) {
            // 将所有引用的旧 assetId 映射到新 ID
            val remapped = serializedConfig.copy(
                fontAssetId = serializedConfig.fontAssetId?.let { assetIdMap[it] },
                backgroundAssetIds = serializedConfig.backgroundAssetIds.mapNotNull { assetIdMap[it] },
                iconAssetMap = serializedConfig.iconAssetMap.mapValues { (_, ids) ->
                    ids.mapNotNull { assetIdMap[it] }
                }.filterValues { it.isNotEmpty() },
                desktopLyricsBgImageAssetId = serializedConfig.desktopLyricsBgImageAssetId?.let { assetIdMap[it] },
                detailHeaderBackgroundAssetId = serializedConfig.detailHeaderBackgroundAssetId?.let { assetIdMap[it] },
                sliderThumbAssetId = serializedConfig.sliderThumbAssetId?.let { assetIdMap[it] },
                playerRecordCoverAssetId = serializedConfig.playerRecordCoverAssetId?.let { assetIdMap[it] },
                profileAvatarAssetId = serializedConfig.profileAvatarAssetId?.let { assetIdMap[it] },
                profileFrameAssetId = serializedConfig.profileFrameAssetId?.let { assetIdMap[it] }
            )
            // The id is reset to 0L on both paths, so an exported id never overwrites a local theme.
            val newTheme = theme.copy(
                id = 0L,
                configJson = repository.json.encodeToString(SerializableThemeConfig.serializer(), remapped)
            )
            themeDao.upsertTheme(newTheme)
        } else {
            // 解析失败，原样导入（降级策略）
            themeDao.upsertTheme(theme.copy(id = 0L))
        }
        // Themes written through the fallback branch are counted too.
        themeCount.element++
    }
}
