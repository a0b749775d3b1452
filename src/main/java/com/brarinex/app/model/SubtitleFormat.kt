/*
 * Lists the subtitle formats, with Unknown as the catch-all value.
 */
package com.brarinex.app.model

enum class SubtitleFormat { Srt, Vtt, Lrc, Ass, Txt, Unknown }
