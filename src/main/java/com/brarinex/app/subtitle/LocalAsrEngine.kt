package com.brarinex.app.subtitle

/** 本地识别引擎的描述信息。 */
data class LocalAsrEngine(
    val id: String,
    val label: String,
    val source: String,
    val downloadHint: String = "",
    val executable: Boolean = false,
)
