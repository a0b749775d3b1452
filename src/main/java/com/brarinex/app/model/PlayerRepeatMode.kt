/*
 * Gives three repeat options: no repeat, loop the whole list, or loop one item.
 */
package com.brarinex.app.model

enum class PlayerRepeatMode {
    None,
    ListLoop,
    SingleLoop,
}
