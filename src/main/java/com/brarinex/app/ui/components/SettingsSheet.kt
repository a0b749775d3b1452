/*
 * Provides the frame that settings panels are drawn in: SettingsSheet opens a modal bottom sheet
 * whose scrolling column shows a bold title and then the caller's content, and SectionLabel is the
 * small primary-coloured heading placed between groups inside that content.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A bottom sheet of settings with a title, in the theme's settings-card glass. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(title: String, onDismiss: () -> Unit, opacity: Float, content: @Composable () -> Unit) {
    // The surface colour goes in with its alpha forced to 1, so a translucent surface in the
    // colour scheme does not carry into the colour built here; opacity is passed through as given.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = glassContainerColor(opacity, MaterialTheme.colorScheme.surface.copy(alpha = 1f))) {
        // Scroll comes before padding, so the 16dp/8dp inset lies inside the scrolled content;
        // content placed here must not be an unbounded vertically scrolling layout such as
        // LazyColumn, which Compose rejects inside verticalScroll.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/** A small heading between groups of settings. */
@Composable
fun SectionLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
}
