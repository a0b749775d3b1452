package com.brarinex.app.ui.components

/** 歌词卡片中的一行。 */
class CardLine

/** 歌词卡片的样式。 */
class CardStyle

/** 歌词卡片的宽高比。 */
class CardRatio
