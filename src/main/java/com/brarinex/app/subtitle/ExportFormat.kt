/*
 * Lists subtitle export formats, each with a display label and file extension.
 */
package com.brarinex.app.subtitle

/** 导出字幕格式：时间轴三种 + 纯文本 */
enum class ExportFormat(val label: String, val ext: String) {
    Srt("SRT", "srt"),
    Vtt("VTT", "vtt"),
    Lrc("LRC", "lrc"),
    Txt("TXT", "txt"),
}
