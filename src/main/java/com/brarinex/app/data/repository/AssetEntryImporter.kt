package com.brarinex.app.data.repository

import com.brarinex.app.data.asset.StoredAsset
import com.brarinex.app.data.db.AssetEntity
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/** Restores an archived asset blob that one of the imported asset rows refers to. */
internal class AssetEntryImporter(
    private val wantedAssetIds: HashSet<Long>,
    private val importedAssetRows: List<AssetEntity>,
    private val stored: HashMap<Long, StoredAsset>,
    private val repository: ExportRepository,
) {
    suspend operator fun invoke(entry: ZipEntry, zip: ZipInputStream) {
        if (!entry.name.startsWith("assets/")) return
        val fileName = entry.name.substringAfterLast('/')
        // Blob entries are named "<old id>__<original name>". A non-numeric prefix, or an id that
        // no imported row wants, skips the entry.
        val oldId = fileName.substringBefore("__").toLongOrNull() ?: return
        if (oldId !in wantedAssetIds) return
        val row = importedAssetRows.firstOrNull { it.id == oldId } ?: return
        // With no "__" separator, the whole file name is kept as the original name.
        val rawOriginal = fileName.substringAfter("__", fileName)
        // Only a name with an extension is usable; otherwise fall back to the row's URI or name.
        val original = rawOriginal.takeIf { it.substringAfterLast('.', "").isNotBlank() } ?: run {
            val uriName = row.uri.substringAfterLast('/')
            uriName.takeIf { '.' in it } ?: row.name
        }
        stored[oldId] = repository.assetStore.importStream(zip, original, row.mimeType)
    }
}
