/*
 * Click handler for a shelf work whose branch is fixed when it is built.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.db.DramaWorkEntity

internal class ShelfWorkClickAction(
    private val selecting: Boolean,
    private val onSelectToggle: (Long) -> Unit,
    private val work: DramaWorkEntity,
    private val onWorkClick: (Long) -> Unit,
) : (() -> Unit) {
    /**
     * The selecting flag is read at construction, so a mode change needs a new instance.
     */
    override fun invoke(): Unit = when {
        selecting -> onSelectToggle(work.id)
        else      -> onWorkClick(work.id)
    }
}
