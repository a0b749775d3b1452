/*
 * Shows two chips that select the recognition provider. Selection is read from aiState, and a
 * click launches a persisting write on scope. The chips update only after aiState emits the new
 * value.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.AiSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Local/API recognition-pipeline selector.
 */
@Composable
internal fun FlowRowScope.RecognitionProviderChips(
    scope: CoroutineScope,
    container: AppContainer,
    aiState: State<AiSettings>,
) {
    // Any value other than "Api" counts as local, so exactly one chip is selected at a time.
    FilterChip(
        selected = aiState.value.recognitionProvider != "Api",
        onClick = {
            scope.launch { container.aiSettingsRepository.setRecognitionProvider("Local") }
        },
        label = { Text("本地") },
    )
    // Clicking the chip that is already selected still launches a write of the same value.
    FilterChip(
        selected = aiState.value.recognitionProvider == "Api",
        onClick = {
            scope.launch { container.aiSettingsRepository.setRecognitionProvider("Api") }
        },
        label = { Text("API") },
    )
}
