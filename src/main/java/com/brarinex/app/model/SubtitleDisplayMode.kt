/*
 * Chooses between showing only the current subtitle line or the full text.
 */
package com.brarinex.app.model

enum class SubtitleDisplayMode { CurrentLine, FullText }
