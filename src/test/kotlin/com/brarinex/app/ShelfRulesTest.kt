/*
 * Unit tests for the pure shelf rules: shelfWorks sorts and filters a fixed list of four works,
 * and mergeOrder writes a reordering of visible works back into the full custom order.
 */
package com.brarinex.app

import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.ui.screens.mergeOrder
import com.brarinex.app.ui.screens.shelfWorks
import org.junit.Assert.assertEquals
import org.junit.Test

class ShelfRulesTest {
    private val works = listOf(
        DramaWorkEntity(id = 1, title = "乙", addedAt = 10, categoryId = 7),
        DramaWorkEntity(id = 2, title = "Alpha", addedAt = 30),
        DramaWorkEntity(id = 3, title = "丙", addedAt = 20, categoryId = 7),
        DramaWorkEntity(id = 4, title = "甲", addedAt = 40, categoryId = 8),
    )

    private fun ids(sort: String, filter: Long?) = shelfWorks(works, sort, filter).map { it.id }

    @Test fun sortsAndFilters() {
        assertEquals(listOf(1L, 2L, 3L, 4L), ids("Custom", null))
        // Time order is newest addedAt first: 40, 30, 20, 10 gives ids 4, 2, 3, 1.
        assertEquals(listOf(4L, 2L, 3L, 1L), ids("Time", null))
        // The expected name order puts Alpha first and then 丙, 甲, 乙, which is not their code-point
        // order.
        assertEquals(listOf(2L, 3L, 4L, 1L), ids("Name", null))
        assertEquals(listOf(3L, 1L), ids("Name", 7))
        // Long.MIN_VALUE selects only the work with no categoryId, which here is id 2.
        assertEquals(listOf(2L), ids("Time", Long.MIN_VALUE))
    }

    @Test fun reorderWithinAFilterKeepsHiddenWorksInPlace() {
        // The visible works 2 and 4 occupy slots 2 and 4 of the full order; those slots receive
        // the new visible order 4, 2, while 1, 3 and 5 stay put, giving 1, 4, 3, 2, 5.
        assertEquals(listOf(1L, 4L, 3L, 2L, 5L), mergeOrder(listOf(1L, 2L, 3L, 4L, 5L), listOf(4L, 2L)))
    }
}
