package com.brarinex.app.ui.screens

/**
 * Three sort orders, each holding the label string passed to its constructor.
 */
internal enum class NoteSort(val label: String) {
    Time("按时间"), Work("按作品"), Rating("按评分"),
}
