/*
 * Moves a favorite into a folder by passing both ids to the library repository; only the ids of
 * the two entities are read.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.db.FavoriteEntity
import com.brarinex.app.data.db.FavoriteFolderEntity
import com.brarinex.app.data.repository.LibraryRepository

suspend fun moveFavoriteIntoFolder(
    library: LibraryRepository,
    workFav: FavoriteEntity,
    folder: FavoriteFolderEntity
) {
    library.moveFavoriteToFolder(workFav.id, folder.id)
}
