/*
 * Turns a per-item key lambda into an index-based key lookup for a lazy grid.
 */
package com.brarinex.app.ui.screens

internal class ShelfGridKeyAt(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  /**
   * The key is read from the item at this index, never from the index itself.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
