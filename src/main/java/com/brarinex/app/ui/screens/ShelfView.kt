package com.brarinex.app.ui.screens

/** 书架视图：方形 / 圆形 / 长方形 / 乱序 / 列表。 */
enum class ShelfView(val storage: String, val label: String) {
    /**
     * storage repeats each constant's name, so renaming a constant leaves it unchanged.
     */
    Square("Square", "方形"), Circle("Circle", "圆形"), Rectangle("Rectangle", "长方形"),
    Shuffle("Shuffle", "乱序"), List("List", "列表");
}
