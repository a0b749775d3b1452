/*
 * Draws an unsorted chip plus one chip per folder for a single favorite. Clicking a chip launches
 * a move on container.applicationScope. The highlight is read from workFav.folderId, so it changes
 * only when a new FavoriteEntity is passed in.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.FavoriteEntity
import com.brarinex.app.data.db.FavoriteFolderEntity
import com.brarinex.app.data.repository.LibraryRepository
import kotlinx.coroutines.launch

internal class WorkFolderChips(
    private val workFav: FavoriteEntity,
    private val container: AppContainer,
    private val library: LibraryRepository,
    private val chipOpacity: Float,
    private val folders: State<List<FavoriteFolderEntity>>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        val unsorted = workFav.folderId == null
        // Keyed on container, library and workFav, so a new favorite rebuilds the callback rather
        // than moving a stale entity.
        val onMoveUnsorted: () -> Unit = remember(container, library, workFav) {
            { container.applicationScope.launch { moveFavoriteToRoot(library, workFav) } }
        }
        ThemedChoiceChip(chipOpacity, unsorted, onMoveUnsorted, "未分类")
        for (fld in folders.value) {
            val selected = workFav.folderId == fld.id
            // fld is also a key, so each folder's callback targets its own folder.
            val onMoveFolder: () -> Unit = remember(container, library, workFav, fld) {
                { container.applicationScope.launch { moveFavoriteIntoFolder(library, workFav, fld) } }
            }
            ThemedChoiceChip(chipOpacity, selected, onMoveFolder, fld.name)
        }
    }
}
