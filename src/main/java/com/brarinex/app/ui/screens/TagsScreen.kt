/*
 * Lists every tag as a card with the number of assignments that point at it. The tags come from
 * the repository's tag flow, while the counts come from a separate DAO flow of all tag assignments
 * and are regrouped by tagId on each recomposition. Tapping a card passes the tag's id to
 * onOpenTag.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.ui.components.GlassCard
import com.brarinex.app.ui.components.TagPillView

/** 标签集：每个标签以其样式的标签胶囊显示，并带关联数；点击进入标签详情。 */
@Composable
fun TagsScreen(container: AppContainer, appliedTheme: AppliedTheme, onOpenTag: (Long) -> Unit) {
    val tags by container.libraryRepository.observeTags().collectAsState(initial = emptyList())
    // Remembered per container, so libraryDao() is fetched once and not on every recomposition.
    val dao = remember(container) { container.db.libraryDao() }
    val assignments by dao.observeAllTagAssignments().collectAsState(initial = emptyList())
    // Builds a tagId-to-count map; for example, assignments with tagIds [1, 1, 4] give {1=2, 4=1}.
    // Tags with no assignments are absent from the map, which is why the text below falls back to
    // 0.
    val counts = assignments.groupingBy { it.tagId }.eachCount()
    val opacity = appliedTheme.config.shelfCardOpacity
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("标签集", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // Also shows before the first emission, because the collected list starts empty.
        if (tags.isEmpty()) Text("还没有标签", color = MaterialTheme.colorScheme.onSurfaceVariant)
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Tag ids key the rows, so they must be unique within the list.
            items(tags, key = { it.id }) { tag ->
                GlassCard(opacity, Modifier.fillMaxWidth(), onClick = { onOpenTag(tag.id) }) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // An explicit colour wins over the one taken from the style, as on the work chips.
                        TagPillView(tag.name, tag.color ?: tag.styleColor, tag.iconUri, tag.styleJson, Modifier.weight(1f, fill = false))
                        // Both row children have weight 1, so a long tag name is held to about
                        // half the row, and because its fill is false the pill can be narrower
                        // than that share.
                        Text(
                            "${counts[tag.id] ?: 0} 项",
                            modifier = Modifier.weight(1f).padding(start = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
