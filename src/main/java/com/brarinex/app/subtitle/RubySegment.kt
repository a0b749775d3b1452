package com.brarinex.app.subtitle

import kotlinx.serialization.Serializable

/**
 * 注音的一段原文。
 *
 * - [ruby] 非空表示该段需要在上方标注读音（假名/拼音）。
 * - [ruby] 为 null 表示无需标注（普通文字，例如假名本身）。
 *
 * 单个分段不记时间/词性。
 */
@Serializable
data class RubySegment(
    val text: String,
    val ruby: String? = null,
)
