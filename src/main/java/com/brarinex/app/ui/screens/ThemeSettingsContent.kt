/*
 * Lays out the theme settings panel: the current theme name, chips for the stored themes, a field
 * for a new name, and buttons to save, export and import. It keeps no state of its own. The name
 * text, status message and theme pending deletion live in MutableState objects owned by the
 * caller. Saving runs in the caller's coroutine scope. Export and import only start the supplied
 * activity-result launchers, so their results are handled where those launchers were registered.
 */
package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.ThemeEntity
import com.brarinex.app.data.repository.SerializableThemeConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ThemeSettingsContent(
    cfg: SerializableThemeConfig,
    themes: State<List<ThemeEntity>>,
    scope: CoroutineScope,
    container: AppContainer,
    deletingTheme: MutableState<ThemeEntity?>,
    newThemeName: MutableState<String>,
    themeExportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    themeImportLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    status: MutableState<String>,
) {

    // The name comes from the config being edited, not from the themes list.
    Text("当前主题：" + cfg.name)

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chip actions share the caller's scope and its deletingTheme state object.
        ThemeChips(themes, cfg, scope, container, deletingTheme)
    }

    OutlinedTextField(
        value = newThemeName.value,
        onValueChange = { newThemeName.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("新主题名称") },
    )

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Button(onClick = {
            scope.launch { saveAsNewTheme(container, cfg, newThemeName, status) }
        }) { Text("保存为新主题") }
        // The launcher gets a fixed suggested file name as its input.
        OutlinedButton(onClick = { themeExportLauncher.launch("dram-theme.zip") }) { Text("导出主题") }
        // Any file type is accepted; the archive is validated on import
        OutlinedButton(onClick = { themeImportLauncher.launch(arrayOf("*/*")) }) { Text("导入主题") }
    }
}
