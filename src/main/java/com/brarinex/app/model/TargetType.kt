/*
 * Gives three kinds of target: a work, a track or a subtitle.
 */
package com.brarinex.app.model

enum class TargetType { Work, Track, Subtitle }
