/*
 * Models a menu as a tree: each Item holds its own click action, while a Group holds a list of
 * child entries, which may be Items or further Groups.
 */
package com.brarinex.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

sealed interface MenuEntry {
    /**
     * Both Item and Group supply this label.
     */
    val label: String

    /**
     * 可点击的单个菜单项，尾部可显示勾选标记。
     */
    data class Item(
        override val label: String,
        val icon: ImageVector? = null,
        val trailingChecked: Boolean = false,
        val danger: Boolean = false,
        val onClick: () -> Unit,
    ) : MenuEntry

    /**
     * 包含子项的菜单分组，本身不响应点击。
     */
    data class Group(
        override val label: String,
        val icon: ImageVector? = null,
        val children: List<MenuEntry>,
    ) : MenuEntry
}
