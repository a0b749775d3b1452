/*
 * Turns a per-item content-type lambda into the index-based form a lazy grid asks for.
 */
package com.brarinex.app.ui.screens

internal class ShelfGridContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * The index must be valid for items, or the list lookup throws.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
