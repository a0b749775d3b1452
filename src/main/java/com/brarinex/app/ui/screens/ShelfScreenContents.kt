/*
 * Lets code that holds only a Composer run four shelf composables: ShelfGridBody, ShelfWorkRow,
 * ShelfWorksBody and ShelfWorkCard. Each function wraps its arguments in a composable lambda and
 * invokes that lambda directly on the given composer. Arguments pass through in the order they
 * arrive, so a caller must supply them in the same order.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp
import com.brarinex.app.data.db.CategoryEntity
import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.data.repository.CountBundle

/*
 * The targets of ShelfGridBodyLambda, ShelfWorkRowLambda, ShelfWorksBodyLambda and ShelfWorkCardLambda:
 * each runs the composable it stands for on the composer it is handed (changed 0: its bits describe
 * the callee's own parameters).
 */

internal fun composeShelfGridBody(
    items: List<DramaWorkEntity>, columnCount: Int, spacing: Dp, theme: AppliedTheme, selectedIds: List<Long>,
    counts: Map<Long, CountBundle>, showTitles: Boolean, showBadges: Boolean, order: List<Long>,
    onOpen: (Long) -> Unit, onSelect: (Long) -> Unit, onReorder: (List<Long>) -> Unit, onDelete: (Long) -> Unit,
    itemContent: @Composable (DramaWorkEntity) -> Unit, rowCount: Int, padding: Int,
    composer: Composer, changed: Int,
) {
    // The lambda closes over every parameter of this call. It is then cast and invoked on the
    // composer, because a composable lambda with no parameters is called at runtime with a
    // Composer and an Int. Passing 0 states nothing about the arguments, so ShelfGridBody does its
    // own change checks.
    val content: @Composable () -> Unit = {
        ShelfGridBody(
            items, columnCount, spacing, theme, selectedIds, counts, showTitles, showBadges, order,
            onOpen, onSelect, onReorder, onDelete, itemContent, rowCount, padding,
        )
    }
    (content as (Composer, Int) -> Unit)(composer, 0)
}

/**
 * Builds one row with the same wrap-and-invoke pattern. index and total keep their positions.
 */
internal fun composeShelfWorkRow(
    entity: DramaWorkEntity, theme: AppliedTheme, tags: List<String>, categories: List<CategoryEntity>,
    isSelected: Boolean, isDragging: Boolean, onClick: () -> Unit, index: Int, total: Int,
    composer: Composer, changed: Int,
) {
    // The nine captured values reach ShelfWorkRow unchanged and in this order.
    val content: @Composable () -> Unit = {
        ShelfWorkRow(entity, theme, tags, categories, isSelected, isDragging, onClick, index, total)
    }
    (content as (Composer, Int) -> Unit)(composer, 0)
}

/**
 * Builds the whole works body. onMove travels next to onReorder with the same type, so their order
 * here decides which callback each receives.
 */
internal fun composeShelfWorksBody(
    items: List<DramaWorkEntity>, view: ShelfView, initialScroll: Int, spacing: Dp, padding: Dp, theme: AppliedTheme,
    selectedIds: List<Long>, counts: Map<Long, CountBundle>, showTitles: Boolean, showBadges: Boolean,
    order: List<Long>, onOpen: (Long) -> Unit, onSelect: (Long) -> Unit, onReorder: (List<Long>) -> Unit,
    onDelete: (Long) -> Unit, onMove: (List<Long>) -> Unit, columnCount: Int, rowCount: Int,
    composer: Composer, changed: Int,
) {
    val content: @Composable () -> Unit = {
        ShelfWorksBody(
            items, view, initialScroll, spacing, padding, theme, selectedIds, counts, showTitles, showBadges, order,
            onOpen, onSelect, onReorder, onDelete, onMove, columnCount, rowCount,
        )
    }
    (content as (Composer, Int) -> Unit)(composer, 0)
}

/**
 * The card variant differs from the row only by taking shape and elevation, which go right after
 * entity.
 */
internal fun composeShelfWorkCard(
    entity: DramaWorkEntity, shape: ItemShape, elevation: Dp, theme: AppliedTheme, tags: List<String>,
    categories: List<CategoryEntity>, isSelected: Boolean, isDragging: Boolean, onClick: () -> Unit,
    index: Int, total: Int,
    composer: Composer, changed: Int,
) {
    val content: @Composable () -> Unit = {
        ShelfWorkCard(entity, shape, elevation, theme, tags, categories, isSelected, isDragging, onClick, index, total)
    }
    (content as (Composer, Int) -> Unit)(composer, 0)
}
