/*
 * Shows one tag's page: the header finds the tag by id in the full tag list and shows how many
 * resolved assignments it has, and the list below renders each assignment's target as a card.
 * Tapping a card hands its target to openResolvedTarget, which opens the player, opens the work or
 * does nothing, depending on which ids the target carries. Both inputs are flows collected as
 * Compose state, so the page redraws whenever the repository emits.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.data.repository.LibraryRepository
import com.brarinex.app.data.repository.ResolvedTarget
import com.brarinex.app.ui.components.GlassCard
import com.brarinex.app.ui.components.TagPillView

/** 标签详情：列出该标签关联的作品、音轨与字幕；作品打开详情，音轨与字幕从其起点打开播放器。 */
@Composable
fun TagDetailScreen(
    tagId: Long,
    libraryRepository: LibraryRepository,
    appliedTheme: AppliedTheme,
    onNavigateToPlayer: (Long, Long, Long) -> Unit,
    onOpenWork: (Long) -> Unit,
    onBack: () -> Unit,
) {
    // Starts as an empty list, so the tag lookup below yields null until the first emission.
    val tags by libraryRepository.observeTags().collectAsState(initial = emptyList())
    // Stays null when no tag has this id; the header then shows no pill but still shows the count.
    val tag = tags.firstOrNull { it.id == tagId }
    // Keyed on repository and tagId, so the flow is built once per tag and not on every
    // recomposition; a new tagId gives a fresh flow, and collection restarts from the empty
    // initial list.
    val resolvedFlow = remember(libraryRepository, tagId) { libraryRepository.observeResolvedAssignments(tagId) }
    val assignments by resolvedFlow.collectAsState(initial = emptyList())
    val opacity = appliedTheme.config.shelfCardOpacity
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            // When the tag has no explicit colour, the colour taken from its style is used.
            if (tag != null) TagPillView(tag.name, tag.color ?: tag.styleColor, tag.iconUri, tag.styleJson)
            // Counts every assignment, including targets that open nothing when tapped; for
            // example, 3 pairs give " · 3 项".
            Text(" · ${assignments.size} 项", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each element is a pair: the first part's id keys the row and the second part is the
            // resolved target. LazyColumn rejects duplicate keys, so assignment ids must be unique
            // within the list.
            items(assignments, key = { it.first.id }) { (_, target) ->
                GlassCard(opacity, Modifier.fillMaxWidth(), onClick = { openResolvedTarget(target, onNavigateToPlayer, onOpenWork) }) {
                    ListItem(
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                        headlineContent = { Text(target.title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
                        overlineContent = { Text(target.typeLabel) },
                    )
                }
            }
        }
    }
}

/**
 * A target with a track opens the player at its start (0 when unknown); one with only a work opens
 * the work; one whose work is unknown opens nothing.
 */
internal fun openResolvedTarget(
    target: ResolvedTarget,
    onNavigateToPlayer: (Long, Long, Long) -> Unit,
    onOpenWork: (Long) -> Unit,
) {
    // A target without a work id returns here, so tapping its card fires neither callback.
    val workId = target.workId ?: return
    val trackId = target.trackId
    // Worked cases: workId 5, trackId 9 and startMillis null call onNavigateToPlayer(5, 9, 0);
    // workId 5 with trackId null calls onOpenWork(5).
    if (trackId == null) onOpenWork(workId) else onNavigateToPlayer(workId, trackId, target.startMillis ?: 0L)
}
