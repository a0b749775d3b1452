package com.brarinex.app.subtitle

/** 本地识别引擎的描述信息。 */
data class LocalAsrEngine(
    val id: String,
    val label: String,
    val requestType: String,
    val modelHint: String = "",
    val supportsModelFolder: Boolean = false,
)
