/*
 * Saves each emitted theme config through the container's theme repository and, while the shared
 * working state still has id 0, stores the returned id there.
 */
package com.brarinex.app.ui.components

import androidx.compose.runtime.MutableState
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.SerializableThemeConfig
import kotlinx.coroutines.flow.FlowCollector

internal class ThemeEditorCollector(
    private val container: AppContainer,
    private val working: MutableState<SerializableThemeConfig>
) : FlowCollector<SerializableThemeConfig> {
    override suspend fun emit(value: SerializableThemeConfig) {
        val id = container.themeRepository.saveTheme(value)
        // A theme that was never saved gets the id assigned by the repository
        if (working.value.id == 0L) {
            // Copies the current working value, not the emitted one, changing only its id.
            working.value = working.value.copy(id = id)
        }
    }
}
