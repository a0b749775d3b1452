package com.brarinex.app.ui.components

import androidx.compose.ui.text.style.TextAlign

/**
 * 歌词卡片的显示选项。
 * @param style 卡片样式
 * @param ratio 卡片宽高比
 * @param bgColor 背景颜色
 * @param textColor 文字颜色
 * @param dim 背景暗化程度
 * @param showTranslation 是否显示翻译
 * @param showFurigana 是否显示假名注音
 * @param showRomaji 是否显示罗马音
 * @param watermark 是否显示水印
 * @param fontScale 字号缩放系数
 * @param textAlign 正文对齐方式
 * @param lineGapDp 行间距
 */
data class LyricCardOptions(
    val style: CardStyle,
    val ratio: CardRatio,
    val bgColor: Long,
    val textColor: Long,
    val dim: Float,
    val showTranslation: Boolean,
    val showFurigana: Boolean,
    val showRomaji: Boolean,
    val watermark: Boolean,
    val fontScale: Float = 1f,
    val textAlign: TextAlign = TextAlign.Center,
    val lineGapDp: Float = 10f,
)
