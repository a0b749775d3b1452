package com.brarinex.app.ui.screens

/** 编辑弹层当前打开的 tab。 */
internal enum class TagOrNote { Tag, Note }
