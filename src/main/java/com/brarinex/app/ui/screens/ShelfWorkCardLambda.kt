package com.brarinex.app.ui.screens

/**
 * Like the item wrapper without shape and elevation, but forwards both to composeShelfWorkCard.
 * index and total are both Int and must not be swapped.
 */
class ShelfWorkCardLambda(
    private val entity: com.brarinex.app.data.db.DramaWorkEntity,
    private val shape: ItemShape,
    private val elevation: androidx.compose.ui.unit.Dp,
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
        composeShelfWorkCard(
            entity,
            shape,
            elevation,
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
