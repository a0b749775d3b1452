package com.brarinex.app.ui.components

/** Tag pill style keys with their display labels; blank styles fall back to [SOFT]. */
object TagPillStyles { const val SOFT = "Soft"; const val FILLED = "Filled"; const val OUTLINE = "Outline"; const val TEXT = "Text"; val all = listOf(SOFT to "淡色", FILLED to "实心", OUTLINE to "描边", TEXT to "纯文字"); fun normalize(style: String) = style.ifBlank { SOFT } }
