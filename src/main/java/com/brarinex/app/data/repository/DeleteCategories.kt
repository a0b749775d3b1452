/*
 * Deletes the given categories one at a time via deleteCategory, in list order.
 */
package com.brarinex.app.data.repository

internal suspend fun DramaRepository.deleteCategories(ids: List<Long>) {
    ids.forEach { deleteCategory(it) }
}
