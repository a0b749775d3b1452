package com.brarinex.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.data.repository.SerializableThemeConfig
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/** Shared live-edit context for appearance settings. */
class ThemeEditor(val cfg: SerializableThemeConfig, val edit: ((SerializableThemeConfig) -> SerializableThemeConfig) -> Unit)

/**
 * Holds a working copy of the current theme: each edit shows at once in the caller and is saved
 * through ThemeEditorCollector, so the shell and other screens follow.
 */
@Composable
fun rememberThemeEditor(container: AppContainer, appliedTheme: AppliedTheme): ThemeEditor {
    val working = remember { mutableStateOf(appliedTheme.config) }
    val edits = remember {
        MutableSharedFlow<SerializableThemeConfig>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    }
    // Another theme made current elsewhere replaces the working copy.
    LaunchedEffect(appliedTheme.config.id) {
        if (working.value.id != appliedTheme.config.id) working.value = appliedTheme.config
    }
    LaunchedEffect(Unit) { edits.collect(ThemeEditorCollector(container, working)) }
    return ThemeEditor(working.value) { transform ->
        working.value = transform(working.value)
        edits.tryEmit(working.value)
    }
}
