/*
 * JapaneseAnnotator annotates each line's text with ruby and romaji, and all annotated copies are
 * saved in one updateLines call.
 */
package com.brarinex.app.data.repository

import com.brarinex.app.data.db.SubtitleLineEntity
import com.brarinex.app.subtitle.JapaneseAnnotator

suspend fun DramaRepository.updateSubtitles(lines: List<SubtitleLineEntity>) {
    val prepared = lines.map { line ->
        val annotation = JapaneseAnnotator.annotate(line.text)
        line.copy(rubyJson = annotation.rubyJson, romaji = annotation.romaji)
    }
    subtitleDao.updateLines(prepared)
}
