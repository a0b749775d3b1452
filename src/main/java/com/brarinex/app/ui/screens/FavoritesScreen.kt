/*
 * Shows favourites one folder at a time, where folder null stands for 未分类, with a menu on each row
 * to move it to another folder or delete it, and opens a favourite on tap through openFavorite.
 * Favourites and folders come from two repository flows collected as state, and the shown list is
 * refiltered on each recomposition from them and the chosen folder. Moves and deletes call the
 * repository and do not touch local state, so the list changes only when the flows emit again.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.FavoriteEntity
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.ui.components.GlassCard
import com.brarinex.app.ui.components.MenuEntry
import com.brarinex.app.ui.components.OverflowMenu
import kotlinx.coroutines.launch

/**
 * 收藏夹：按文件夹（含“未分类”）列出收藏。作品收藏打开作品详情，音轨与字幕收藏从其起点打开播放器。
 */
@Composable
fun FavoritesScreen(
    container: AppContainer,
    appliedTheme: AppliedTheme,
    onNavigateToPlayer: (workId: Long, trackId: Long, startMs: Long) -> Unit,
    onOpenWork: (Long) -> Unit,
) {
    val library = container.libraryRepository
    val favorites by library.observeFavorites().collectAsState(initial = emptyList())
    // Kept as a State rather than a delegated value because the State itself is passed to
    // FavoriteFolderChips.
    val folders = library.observeFavoriteFolders().collectAsState(initial = emptyList())
    // null = 未分类
    val favFolder = remember { mutableStateOf<Long?>(null) }
    val opacity = appliedTheme.config.shelfCardOpacity
    // Moves and deletes run in the application scope, so leaving the screen does not cancel them.
    val scope = container.applicationScope
    // Nullable ids compare with ==, so null matches only uncategorised favourites; a folder id
    // that no longer exists matches nothing and the empty text shows.
    val shown = favorites.filter { it.folderId == favFolder.value }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("收藏夹", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FavoriteFolderChips(opacity, favFolder, folders)
        }
        // The empty text sits above the list; the LazyColumn is still composed, with no items.
        if (shown.isEmpty()) {
            Text("这里还没有收藏", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // weight(1f) gives the list the height left under the header and chips; the 96dp bottom
        // padding adds space after the last item.
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keyed by favourite id, so row state follows an item as the list changes; two
            // favourites sharing an id would make LazyColumn throw.
            items(shown, key = { it.id }) { fav ->
                GlassCard(opacity, Modifier.fillMaxWidth(), onClick = { openFavorite(fav, onNavigateToPlayer, onOpenWork) }) {
                    // The second line is omitted when content is blank; the icon is Album for
                    // Work, MusicNote for Track and Subtitles for any other type, with the raw
                    // type as its description.
                    ListItem(
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                        headlineContent = { Text(fav.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        supportingContent = fav.content.takeIf { it.isNotBlank() }?.let { { Text(it, maxLines = 2, overflow = TextOverflow.Ellipsis) } },
                        leadingContent = {
                            Icon(
                                when (fav.type) {
                                    "Work" -> Icons.Default.Album
                                    "Track" -> Icons.Default.MusicNote
                                    else -> Icons.Default.Subtitles
                                },
                                fav.type,
                            )
                        },
                        trailingContent = {
                            OverflowMenu(
                                listOf(
                                    MenuEntry.Group(
                                        "移动到",
                                        Icons.Default.DriveFileMove,
                                        listOf<MenuEntry>(
                                            MenuEntry.Item("「未分类」", trailingChecked = fav.folderId == null) {
                                                // The check mark shows the current folder; picking
                                                // it still calls the repository.
                                                scope.launch { moveFavoriteToRoot(library, fav) }
                                            },
                                        ) + folders.value.map { folder ->
                                            MenuEntry.Item("「${folder.name}」", trailingChecked = fav.folderId == folder.id) {
                                                scope.launch { moveFavoriteIntoFolder(library, fav, folder) }
                                            }
                                        },
                                    ),
                                    MenuEntry.Item("删除", Icons.Default.Delete, danger = true) {
                                        // Deletes at once, with no confirmation dialog.
                                        scope.launch { deleteFavorite(library, fav) }
                                    },
                                ),
                                Modifier.semantics { contentDescription = "管理 ${fav.title}" },
                            )
                        },
                    )
                }
            }
        }
    }
}

/** A "Work" favorite opens the work; a track or subtitle favorite opens the player at its start (0 when unset). */
internal fun openFavorite(
    fav: FavoriteEntity,
    onNavigateToPlayer: (Long, Long, Long) -> Unit,
    onOpenWork: (Long) -> Unit,
) {
    // Nothing happens without a work id, nor, for non-Work types, without a track id. Example: a
    // Track favourite with work 7, track 12 and no start time opens the player with (7, 12, 0).
    val workId = fav.workId ?: return
    if (fav.type == "Work") onOpenWork(workId)
    else onNavigateToPlayer(workId, fav.trackId ?: return, fav.startMillis ?: 0L)
}
