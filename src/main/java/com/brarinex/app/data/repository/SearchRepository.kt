package com.brarinex.app.data.repository

/**
 * Keys match the SearchPriority strings; any other type gets the generic label.
 */
private fun noteTargetLabel(type: String): String = when (type) {
    "Work" -> "作品感想"
    "Track" -> "音轨感想"
    "Subtitle" -> "字幕感想"
    else -> "感想"
}
