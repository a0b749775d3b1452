package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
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
fun ShelfScreen(
    container: AppContainer,
    appliedTheme: AppliedTheme,
    onWorkClick: (Long) -> Unit,
    onNavigateToPlayer: (Long, Long) -> Unit,
    onSearch: () -> Unit,
) = PendingScreen("ShelfScreen")

@Composable
fun StatsScreen(container: AppContainer, appliedTheme: AppliedTheme) = PendingScreen("StatsScreen")

@Composable
fun SearchScreen(
    container: AppContainer,
    appliedTheme: AppliedTheme,
    onBack: () -> Unit,
    onOpenWork: (Long) -> Unit,
    onNavigateToPlayer: (Long, Long, Long) -> Unit,
    onOpenTag: (Long) -> Unit,
) = PendingScreen("SearchScreen")

@Composable
fun WorkDetailScreen(
    workId: Long,
    container: AppContainer,
    appliedTheme: AppliedTheme,
    onNavigateToPlayer: (Long) -> Unit,
    onBack: () -> Unit,
) = PendingScreen("WorkDetailScreen")

@Composable
fun PlayerScreen(
    workId: Long,
    trackId: Long,
    startMs: Long,
    container: AppContainer,
    appliedTheme: AppliedTheme,
    onBack: () -> Unit,
) = PendingScreen("PlayerScreen")
