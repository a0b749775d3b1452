/*
 * Defines the fixed set of bottom-bar destinations, each pairing a navigation route string with
 * the label shown for it.
 */
package com.brarinex.app.navigation

sealed class BottomDestination(
    val route: String,
    val label: String,
) {
    data object Shelf : BottomDestination("shelf", "书架")
    data object Tags : BottomDestination("tags", "标签集")
    data object Notes : BottomDestination("notes", "感想集")
    data object Favorites : BottomDestination("favorites", "收藏夹")
    data object Stats : BottomDestination("stats", "听剧统计")
    /**
     * Its route equals Routes.Search.
     */
    data object Search : BottomDestination("search", "搜索")
    data object Settings : BottomDestination("settings", "设置")
}
