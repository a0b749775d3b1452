/*
 * Long-press counterpart of the click action that passes a different argument on each branch.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.db.DramaWorkEntity

/**
 * 长按：多选时切换勾选，否则交给 [onWorkLongClick]。
 */
internal class ShelfWorkLongPressAction(
    private val selecting: Boolean,
    private val onSelectToggle: (Long) -> Unit,
    private val work: DramaWorkEntity,
    private val onWorkLongClick: (DramaWorkEntity) -> Unit,
) : (() -> Unit) {
    /**
     * Selection toggling gets only the work's id, while the long-click callback receives the whole
     * entity.
     */
    override fun invoke(): Unit = when {
        selecting -> onSelectToggle(work.id)
        else -> onWorkLongClick(work)
    }
}
