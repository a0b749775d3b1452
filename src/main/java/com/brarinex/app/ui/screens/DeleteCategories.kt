/*
 * Passes the category ids unchanged to the drama repository's deleteCategories extension,
 * suspending until it finishes.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.deleteCategories

suspend fun deleteCategories(container: AppContainer, ids: List<Long>) {
    container.dramaRepository.deleteCategories(ids)
}
