/*
 * Stores every argument of composeShelfWorksBody so that invoking it with a Composer and changed
 * flags runs that call. Nothing is computed here: the items, view, selection, counts and callbacks
 * pass through unchanged.
 */
package com.brarinex.app.ui.screens

/**
 * Keeps every argument for composeShelfWorksBody and passes them in declaration order. onReorder
 * and onMove share a type, as do initialScroll, columnCount and rowCount, so a misordered call still
 * compiles.
 */
class ShelfWorksBodyLambda(
    private val items: List<com.brarinex.app.data.db.DramaWorkEntity>,
    private val view: ShelfView,
    private val initialScroll: Int,
    private val spacing: androidx.compose.ui.unit.Dp,
    private val padding: androidx.compose.ui.unit.Dp,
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
    private val onMove: (List<Long>) -> Unit,
    private val columnCount: Int,
    private val rowCount: Int,
) : (androidx.compose.runtime.Composer, Int) -> Unit {
    /**
     * Every invocation reuses the same stored values. Only composer and changed come from the
     * caller, and changed is forwarded untouched.
     */
    override fun invoke(composer: androidx.compose.runtime.Composer, changed: Int) {
        // Arguments must follow composeShelfWorksBody's parameter order, with composer and changed
        // last. spacing and padding are both Dp, showTitles and showBadges are both Boolean, and
        // onOpen, onSelect and onDelete share a type, so swapping any of these also compiles.
        composeShelfWorksBody(
            items,
            view,
            initialScroll,
            spacing,
            padding,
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
            onMove,
            columnCount,
            rowCount,
            composer,
            changed,
        )
    }
}
