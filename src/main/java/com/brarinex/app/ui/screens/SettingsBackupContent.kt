/*
 * Renders the backup section of a settings screen as a composable that is called like a function.
 * It shows a checkbox row for each key in the shared export map, two chips that pick the import
 * mode, and buttons that start the export and import launchers. All state lives in the map and
 * mutable state passed in by the caller, so changes made here recompose any other reader. This
 * class only starts the launchers.
 */
package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarinex.app.data.repository.ImportMode

// Export selection, import mode and package buttons of the settings screen
internal class SettingsBackupContent(
    private val exportChecks: SnapshotStateMap<String, Boolean>,
    private val importModeState: MutableState<ImportMode>,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    @Composable
    operator fun invoke() {
        // Copies the keys into a fixed list, so rows follow the map's key order. An empty map
        // shows no rows.
        for (key in exportChecks.keys.toList()) {
            // Tapping anywhere on the row flips the entry, and a missing or false value becomes
            // true.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { exportChecks[key] = exportChecks[key] != true },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Reads with == true, so a key with no value shows as unchecked.
                Checkbox(
                    checked = exportChecks[key] == true,
                    onCheckedChange = { exportChecks[key] = it },
                )
                Text(key)
            }
        }
        Text("导入方式")
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip is selected only when the state equals its mode, so clicking one sets the
            // state and clears the other.
            FilterChip(
                selected = importModeState.value == ImportMode.Merge,
                onClick = { importModeState.value = ImportMode.Merge },
                label = { Text("合并") },
            )
            FilterChip(
                selected = importModeState.value == ImportMode.Overwrite,
                onClick = { importModeState.value = ImportMode.Overwrite },
                label = { Text("覆盖") },
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The string is the launcher's input, and the chosen Uri comes back through the
            // launcher's callback.
            Button(onClick = { exportLauncher.launch("dram-package.zip") }) {
                Text("导出")
            }
            Button(onClick = { importLauncher.launch(arrayOf("*/*")) }) {
                Text("导入")
            }
        }
    }
}
