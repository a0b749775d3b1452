/*
 * Edits the caller-owned prompt state in a multi-line field, then shows a fixed hint below it
 * about what the prompt should contain.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** ASR prompt input. */
@Composable
internal fun AsrPromptField(
    asrPrompt: MutableState<String>,
) {
    // minLines = 3 keeps three rows visible even when the field is empty; the placeholder is
    // display-only.
    OutlinedTextField(
        value = asrPrompt.value,
        onValueChange = { asrPrompt.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("ASR 提示词") },
        placeholder = { Text("多人说话，怎么说，带标点。") },
        singleLine = false,
        minLines = 3,
    )
    // The hint is emitted after the field with no wrapper, so the caller's layout places it.
    Text(
        text = "这里写音频内容、语言、人名和识别偏好；输出格式会由内置规则固定为 SRT。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
