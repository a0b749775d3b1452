/*
 * Binds one work to the open-link callback so it can be passed as a plain no-argument action.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.db.DramaWorkEntity

internal class ShelfWorkOpenLinkAction(
    private val onOpenLink: (DramaWorkEntity) -> Unit,
    private val work: DramaWorkEntity,
) : (() -> Unit) {
    override fun invoke(): Unit = onOpenLink(work)
}
