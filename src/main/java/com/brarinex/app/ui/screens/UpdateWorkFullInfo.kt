/*
 * Saves every editable field of a work by its id through the repository, with the shape given
 * separately from the entity.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.data.repository.DramaRepository

internal suspend fun updateWorkFullInfo(repository: DramaRepository, work: DramaWorkEntity, shape: String) = repository.updateWorkFullInfo(work.id, work.title, work.cv, work.coverUri, work.circle, work.description, work.linkUrl, work.categoryId, shape)
