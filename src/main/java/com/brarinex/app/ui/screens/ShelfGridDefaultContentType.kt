/*
 * Content-type lambda that returns null for every item it is given.
 */
package com.brarinex.app.ui.screens

internal object ShelfGridDefaultContentType : (Any?) -> Nothing? {
  override fun invoke(it: Any?): Nothing? = null
}
