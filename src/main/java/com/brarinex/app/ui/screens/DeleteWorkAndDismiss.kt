/*
 * Deletes a work by id through the drama repository, then runs the caller's callbacks.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.DramaWorkEntity

suspend fun deleteWorkAndDismiss(
    container: AppContainer,
    work: DramaWorkEntity,
    onDeleted: () -> Unit,
    onDismiss: () -> Unit,
) {
    container.dramaRepository.deleteWork(work.id)
    // onDeleted runs before onDismiss, and neither runs if deleteWork throws.
    onDeleted()
    onDismiss()
}
