/*
 * Eight edit sections in declaration order, with Hub first and Delete last.
 */
package com.brarinex.app.ui.screens

internal enum class EditSection {
    Hub,
    Info,
    Favorite,
    Category,
    Shape,
    Tag,
    Note,
    Delete,
}
