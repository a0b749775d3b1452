/*
 * Deletes a favorite by handing only its id to the library repository.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.db.FavoriteEntity
import com.brarinex.app.data.repository.LibraryRepository

internal suspend fun deleteFavorite(repository: LibraryRepository, entity: FavoriteEntity) {
    repository.deleteFavorite(entity.id)
}
