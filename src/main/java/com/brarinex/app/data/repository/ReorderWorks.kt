/*
 * Each work's index in orderedIds, from 0, becomes its sort value.
 */
package com.brarinex.app.data.repository

suspend fun DramaRepository.reorderWorks(orderedIds: List<Long>) {
    orderedIds.forEachIndexed { i, id -> dramaDao.updateWorkSort(id, i) }
}
