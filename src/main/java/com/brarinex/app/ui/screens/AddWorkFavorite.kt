/*
 * Saves a drama work as a favorite of type "Work" through the library repository, copying the
 * work's id and title.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.data.db.FavoriteEntity
import com.brarinex.app.data.repository.LibraryRepository

suspend fun addWorkFavorite(
    library: LibraryRepository,
    work: DramaWorkEntity,
    folderId: Long?
) {
    // A null folderId puts the favorite in no folder.
    library.addFavorite(
        FavoriteEntity(
            type = "Work",
            workId = work.id,
            title = work.title,
            folderId = folderId
        )
    )
}
