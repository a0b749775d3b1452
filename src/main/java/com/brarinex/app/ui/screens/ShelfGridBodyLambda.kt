package com.brarinex.app.ui.screens

/**
 * Keeps every argument for composeShelfGridBody and forwards them positionally with the caller's
 * composer and changed flags. onOpen, onSelect and onDelete share a type, as do showTitles and
 * showBadges, so swapping any pair still compiles.
 */
class ShelfGridBodyLambda(
    private val items: List<com.brarinex.app.data.db.DramaWorkEntity>,
    private val columnCount: Int,
    private val spacing: androidx.compose.ui.unit.Dp,
    private val theme: com.brarinex.app.data.repository.AppliedTheme,
    private val selectedIds: List<Long>,
    private val counts: Map<Long, com.brarinex.app.data.repository.CountBundle>,
    private val showTitles: Boolean,
    private val showBadges: Boolean,
    private val order: List<Long>,
    private val onOpen: (Long) -> Unit,
    private val onSelect: (Long) -> Unit,
    private val onReorder: (List<Long>) -> Unit,
    private val onDelete: ((Long) -> Unit),
    private val itemContent: @androidx.compose.runtime.Composable() ((com.brarinex.app.data.db.DramaWorkEntity) -> Unit),
    private val rowCount: Int,
    private val padding: Int,
) : (androidx.compose.runtime.Composer, Int) -> Unit {
    /**
     * Called on each composition; the captured values stay fixed, only composer and changed vary.
     */
    override fun invoke(composer: androidx.compose.runtime.Composer, changed: Int) {
        composeShelfGridBody(
            items,
            columnCount,
            spacing,
            theme,
            selectedIds,
            counts,
            showTitles,
            showBadges,
            order,
            onOpen,
            onSelect,
            onReorder,
            onDelete,
            itemContent,
            rowCount,
            padding,
            composer,
            changed,
        )
    }
}
