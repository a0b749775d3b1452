/*
 * Restores a full backup from an in-memory zip: the text of each .json entry is collected by name,
 * then restoreAllData rewrites the database from it in one Room transaction, filling counters that
 * become the ImportResult.
 */
package com.brarinex.app.data.repository

import androidx.room.withTransaction
import kotlin.jvm.internal.Ref
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope

/**
 * Reads every JSON entry of a full-backup archive and restores it, overwriting the
 * existing data. The restore is one transaction.
 */
internal class AllDataImport(
    private val bytes: ByteArray,
    private val repository: ExportRepository,
) {
    suspend operator fun invoke(scope: CoroutineScope): ImportResult {
        val zip = ZipInputStream(bytes.inputStream())
        val texts = HashMap<String, String>()
        while (true) {
            val entry = zip.nextEntry ?: break
            // Entries are read whole into memory; a repeated name keeps the last copy.
            if (entry.name.endsWith(".json")) texts[entry.name] = zip.readBytes().toString(Charsets.UTF_8)
            zip.closeEntry()
        }
        zip.close()
        // No JSON entry means nothing to restore, so the database is left untouched and the flag
        // is false.
        if (texts.isEmpty()) return ImportResult(0, 0, 0, 0, 0, 0, 0, false)

        val db = repository.database
        val themeDao = db.themeDao()
        val libraryDao = db.libraryDao()
        val statsDao = db.statsDao()
        val dramaDao = db.dramaDao()
        // Shared with the transaction body, which fills them in.
        val themeCount = Ref.IntRef()
        val assetCount = Ref.IntRef()
        val favCount = Ref.IntRef()
        val tagCount = Ref.IntRef()
        val noteCount = Ref.IntRef()
        val recordCount = Ref.IntRef()
        val progressCount = Ref.IntRef()
        val mode = ImportMode.Overwrite
        // If restoreAllData throws, Room rolls the whole transaction back and the exception
        // propagates instead of returning a result.
        db.withTransaction {
            restoreAllData(repository, texts, mode, libraryDao, themeDao, favCount, tagCount, noteCount, statsDao, recordCount, dramaDao, progressCount, assetCount, scope, themeCount)
        }
        // Counters are read only after the transaction has committed.
        return ImportResult(
            themeCount.element,
            assetCount.element,
            favCount.element,
            tagCount.element,
            noteCount.element,
            recordCount.element,
            progressCount.element,
            true,
            true,
        )
    }
}
