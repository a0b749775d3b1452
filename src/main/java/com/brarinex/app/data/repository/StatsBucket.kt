/*
 * One trend bar: a period label and the milliseconds listened in it.
 */
package com.brarinex.app.data.repository

data class StatsBucket(
    val label: String,
    val listenedMillis: Long,
)
