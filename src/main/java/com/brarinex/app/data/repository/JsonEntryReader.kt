package com.brarinex.app.data.repository

import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Keeps the text of one archive entry, keyed by its name, if it is a JSON entry;
 * other entries are skipped.
 */
internal class JsonEntryReader(private val texts: HashMap<String, String>) {
    suspend operator fun invoke(entry: ZipEntry, zip: ZipInputStream) {
        // Only the current entry's bytes are read. A later entry with the same name replaces the
        // text.
        if (entry.name.endsWith(".json")) texts[entry.name] = zip.readBytes().toString(Charsets.UTF_8)
    }
}
