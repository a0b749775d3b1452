/*
 * Takes a favorite out of its folder by passing a null folder id.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.db.FavoriteEntity
import com.brarinex.app.data.repository.LibraryRepository

suspend fun moveFavoriteToRoot(library: LibraryRepository, workFav: FavoriteEntity) {
    library.moveFavoriteToFolder(workFav.id, null)
}
