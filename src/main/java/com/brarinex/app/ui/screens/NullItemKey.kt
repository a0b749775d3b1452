/*
 * A key function that returns null for every item, whatever it is.
 */
package com.brarinex.app.ui.screens

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
