/*
 * Turns an item-key function into an index-key function over a fixed list.
 */
package com.brarinex.app.ui.screens

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
