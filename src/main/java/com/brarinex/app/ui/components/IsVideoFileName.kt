package com.brarinex.app.ui.components

/** Whether a (lower-cased) file name is a video, which backgrounds and pickers take uncropped. */
internal fun isVideoFileName(name: String): Boolean =
    name.substringAfterLast('.', "") in setOf("avi", "mkv", "mp4", "mov", "webm")
