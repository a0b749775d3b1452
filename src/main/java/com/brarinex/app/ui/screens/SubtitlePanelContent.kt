/*
 * Shows the subtitle panel wired to the editor through a remembered adapter, plus a button that
 * runs subtitle reannotation in the given coroutine scope and shows its outcome below.
 */
package com.brarinex.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.components.SubtitlePanel
import com.brarinex.app.ui.components.ThemeEditor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 字幕面板，外加一个为全部日文字幕行重新生成注音的按钮及其状态提示。
 */
@Composable
internal fun SubtitlePanelContent(
  scope: CoroutineScope,
  container: AppContainer,
  config: SerializableThemeConfig,
  editor: ThemeEditor,
) {
  val apply = remember(editor) { SubtitleApplyReference(editor) }
  SubtitlePanel(config, apply)
  // Null until the button is first pressed, so no status line shows at first; remember keeps it
  // across recompositions.
  var reannotateStatus by remember { mutableStateOf<String?>(null) }
  Button(
    onClick = {
      reannotateStatus = "正在生成…"
      scope.launch {
        // Any failure from the repository becomes null, which the next line turns into the retry
        // message; otherwise the returned count is shown.
        val count = runCatching { container.dramaRepository.reannotateAllSubtitles() }.getOrNull()
        reannotateStatus =
          if (count == null) "生成失败，请重试" else "已为 $count 行日文生成注音"
      }
    },
  ) { ReannotateButtonLabel() }
  // Rendered only once a status exists.
  reannotateStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
}
