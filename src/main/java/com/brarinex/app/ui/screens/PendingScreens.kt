package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.AppliedTheme

/*
 * Stand-ins for the screens that are not written yet: each shows only its name. Each screen leaves
 * this file when it is written, and the file goes when it is empty.
 */

@Composable
private fun PendingScreen(name: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(name) }
}

@Composable
fun PlayerScreen(
    workId: Long,
    trackId: Long,
    startMs: Long,
    container: AppContainer,
    appliedTheme: AppliedTheme,
    onBack: () -> Unit,
) = PendingScreen("PlayerScreen")
