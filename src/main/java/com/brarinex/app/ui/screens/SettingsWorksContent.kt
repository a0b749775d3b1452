/*
 * Renders the settings list of drama works. Each work gets a row with a background thumbnail, its
 * title, a line saying whether a player background is set, and an import/edit button. The list
 * reads the observed State, so it recomposes when the works change. Both the thumbnail's pick
 * action and the button store the work's id and then open the shared crop picker with the screen
 * aspect ratio for image or video content. Clearing an existing background runs
 * clearPlayerBackground in the given scope and reports through status.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.ui.components.BgThumb
import com.brarinex.app.ui.components.CropImagePicker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * status and selectedBackgroundWorkId are MutableState objects owned by the caller, so writes made
 * here are seen by anything holding the same instances.
 */
internal class SettingsWorksContent(
    private val works: State<List<DramaWorkEntity>>,
    private val playerBgPicker: CropImagePicker,
    private val screenAspect: Float,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val status: MutableState<String>,
    private val selectedBackgroundWorkId: MutableState<Long?>
) {
    @Composable
    fun Content() {
        // With an empty list only the placeholder text is shown, and the function returns before
        // any row is built.
        if (works.value.isEmpty()) {
            Text("暂无作品文件夹", style = MaterialTheme.typography.bodySmall)
            return
        }

        works.value.forEach { work ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                BgThumb(
                    uri = work.playerBackgroundUri,
                    placeholder = if (work.playerBackgroundUri == null) "无" else null,
                    loading = false,
                    onClick = work.playerBackgroundUri?.let {
                        // Keyed on work, so a changed entity, such as one with a new background
                        // uri, gets a fresh lambda. When the uri is null, onClick stays null.
                        remember(scope, container, work) {
                            { scope.launch { clearPlayerBackground(container, work, status) } }
                        }
                    },
                    onPick = remember(work, playerBgPicker, screenAspect) {
                        {
                            // The id is stored before pick() so it is already set when the picker
                            // opens. The button below repeats the same two steps.
                            selectedBackgroundWorkId.value = work.id
                            playerBgPicker.pick(screenAspect, false, "image/*", "video/*")
                        }
                    }
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(work.title, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    Text(
                        if (work.playerBackgroundUri == null) "未设置播放器背景图" else "已设置播放器背景图",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                OutlinedButton(
                    onClick = remember(work, playerBgPicker, screenAspect) {
                        {
                            selectedBackgroundWorkId.value = work.id
                            playerBgPicker.pick(screenAspect, false, "image/*", "video/*")
                        }
                    }
                ) { Text("导入/编辑") }
            }
        }
    }
}
