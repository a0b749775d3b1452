package com.brarinex.app.subtitle

import kotlinx.serialization.Serializable

/**
 * 注音的"一词"。被切分为多个分段（[RubySegment]）以便对汉字部分单独标注读音，假名部分不标。
 *
 * [romaji] 是整词的罗马音。
 */
@Serializable
data class RubyWord(
    val pieces: List<RubySegment>,
    val romaji: String? = null,
)
