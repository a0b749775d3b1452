package com.brarinex.app.ui.components

/** 歌词卡片所需的完整数据。 */
data class LyricCardData(
    val lines: List<CardLine>,
    val workTitle: String,
    val cv: String,
)
