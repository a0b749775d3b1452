package com.brarinex.app.subtitle

/** 导出内容：原文 / 译文 / 双语 */
enum class ExportContent { Original, Translation, Bilingual }
