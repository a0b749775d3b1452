/*
 * Deletes the given tracks in one DAO call, skipping the call for an empty list.
 */
package com.brarinex.app.data.repository

internal suspend fun DramaRepository.deleteTracks(ids: List<Long>) {
    if (ids.isNotEmpty()) {
        dramaDao.deleteTracks(ids)
    }
}
