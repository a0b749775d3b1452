package com.brarinex.app.ui.screens

/**
 * Holds one item's arguments for composeShelfWorkRow. Order is positional, and index and total
 * are both Int, so swapping them would compile.
 */
class ShelfWorkRowLambda(
    private val entity: com.brarinex.app.data.db.DramaWorkEntity,
    private val theme: com.brarinex.app.data.repository.AppliedTheme,
    private val tags: List<String>,
    private val categories: List<com.brarinex.app.data.db.CategoryEntity>,
    private val isSelected: Boolean,
    private val isDragging: Boolean,
    private val onClick: () -> Unit,
    private val index: Int,
    private val total: Int,
) : (androidx.compose.runtime.Composer, Int) -> Unit {
    override fun invoke(composer: androidx.compose.runtime.Composer, changed: Int) {
        composeShelfWorkRow(
            entity,
            theme,
            tags,
            categories,
            isSelected,
            isDragging,
            onClick,
            index,
            total,
            composer,
            changed,
        )
    }
}
