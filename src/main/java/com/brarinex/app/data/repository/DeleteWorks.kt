/*
 * Deletes the given works one DAO call at a time, in list order.
 */
package com.brarinex.app.data.repository

internal suspend fun DramaRepository.deleteWorks(ids: List<Long>) {
    ids.forEach { dramaDao.deleteWork(it) }
}
