/*
 * Binds a single-line, full-width text field to the caller's language state, so each keystroke
 * writes straight into asrLang.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** ASR language input. */
@Composable
internal fun AsrLangField(
    asrLang: MutableState<String>,
) {
    // The placeholder only shows while the value is empty and is never written into asrLang.
    OutlinedTextField(
        value = asrLang.value,
        onValueChange = { asrLang.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("ASR 语言") },
        placeholder = { Text("auto") },
        singleLine = true,
    )
}
