/*
 * Reads a subtitle document's bytes, decodes them to text, and saves it for the track under the
 * file's name.
 */
package com.brarinex.app.data.repository

import androidx.documentfile.provider.DocumentFile

import com.brarinex.app.subtitle.SubtitleDecoder

internal suspend fun DramaRepository.importSubtitle(subtitleFile: DocumentFile, trackId: Long) {
    val filename = subtitleFile.name ?: "subtitle.txt"
    // If the stream cannot be opened, nothing is saved.
    val raw = contentResolver.openInputStream(subtitleFile.uri)?.use { it.readBytes() } ?: return
    val rawContent = SubtitleDecoder.decode(raw)
    saveSubtitle(trackId, filename, rawContent)
}
