/*
 * Pairs two Long ids, id and workId, as a plain value with structural equality.
 */
package com.brarinex.app.data.db

data class TrackWorkId(val id: Long, val workId: Long)
