/*
 * Adds a named category through the repository, then writes the returned id into the caller's
 * selection state.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.brarinex.app.data.AppContainer

internal suspend fun createWorkCategory(container: AppContainer, name: String, categoryId: MutableState<Long?>) {
    val newId = container.dramaRepository.addCategory(name)
    categoryId.value = newId
}
