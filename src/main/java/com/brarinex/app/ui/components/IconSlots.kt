/*
 * Holds the string ids of the icon slots in the built-in UI, a labelled subset that can be given
 * icons, and the mapping from bottom-navigation destinations to their slot ids. Ids share a group
 * prefix such as nav., player. or shelf. The assignable map is a linked map, so iterating it
 * follows insertion order and keeps each group together.
 */
package com.brarinex.app.ui.components

import com.brarinex.app.navigation.BottomDestination

/**
 * 内置 UI 中可分配图标的槽位 id。
 */
object IconSlots {
    // 底部导航。
    const val NAV_SHELF = "nav.shelf"
    /**
     * The six nav ids are exactly the values forNav returns for its listed destinations.
     */
    const val NAV_FAVORITES = "nav.favorites"
    const val NAV_TAGS = "nav.tags"
    const val NAV_NOTES = "nav.notes"
    const val NAV_STATS = "nav.stats"
    const val NAV_SETTINGS = "nav.settings"

    // 通用操作。
    const val APP_SEARCH = "app.search"

    // 书架 / 作品动作。
    const val SHELF_IMPORT = "shelf.import"
    const val WORK_LINK = "work.link"

    // 播放器控制。
    const val PLAYER_PLAY = "player.play"
    const val PLAYER_PAUSE = "player.pause"
    const val PLAYER_PREVIOUS = "player.previous"
    const val PLAYER_NEXT = "player.next"
    const val PLAYER_FAVORITE = "player.favorite"
    const val PLAYER_DESKTOP_LYRICS = "player.desktopLyrics"
    const val PLAYER_SPEED = "player.speed"
    const val PLAYER_IMMERSIVE = "player.immersive"
    const val PLAYER_QUEUE = "player.queue"
    const val PLAYER_SLEEP = "player.sleep"
    /**
     * The two otome ids are slots but are absent from assignable, so iterating that map never
     * yields them.
     */
    const val PLAYER_OTOME_AUTO = "player.otomeAuto"
    const val PLAYER_OTOME_MANUAL = "player.otomeManual"
    const val PLAYER_REPEAT = "player.repeat"
    const val PLAYER_REPEAT_ONE = "player.repeatOne"

    // 全局池使用的哨兵键。
    const val GLOBAL_POOL = "__global_pool__"

    /**
     * 可分配的图标槽位，按组排序，映射到可读标签（“分组·含义”）。
     */
    val assignable: Map<String, String> = linkedMapOf(
        NAV_SHELF to "导航·书架",
        NAV_FAVORITES to "导航·收藏夹",
        NAV_TAGS to "导航·标签集",
        NAV_NOTES to "导航·感想集",
        NAV_STATS to "导航·统计",
        NAV_SETTINGS to "导航·设置",
        APP_SEARCH to "搜索",
        SHELF_IMPORT to "书架·导入",
        WORK_LINK to "作品·链接",
        PLAYER_PLAY to "播放器·播放",
        PLAYER_PAUSE to "播放器·暂停",
        PLAYER_PREVIOUS to "播放器·上一首",
        PLAYER_NEXT to "播放器·下一首",
        PLAYER_FAVORITE to "播放器·收藏",
        PLAYER_DESKTOP_LYRICS to "播放器·桌面字幕",
        PLAYER_SPEED to "播放器·倍速",
        PLAYER_IMMERSIVE to "播放器·沉浸",
        PLAYER_QUEUE to "播放器·播放列表",
        PLAYER_SLEEP to "播放器·睡眠定时",
        PLAYER_REPEAT to "播放器·循环",
        PLAYER_REPEAT_ONE to "播放器·单曲循环",
    )

    /** 底部导航目标到其图标 id 的映射。 */
    fun forNav(destination: BottomDestination): String = when (destination) {
        BottomDestination.Shelf -> NAV_SHELF
        BottomDestination.Favorites -> NAV_FAVORITES
        BottomDestination.Tags -> NAV_TAGS
        BottomDestination.Notes -> NAV_NOTES
        BottomDestination.Stats -> NAV_STATS
        // Any destination not listed here falls through to else and gets APP_SEARCH, so it shares
        // the search slot's icon.
        BottomDestination.Settings -> NAV_SETTINGS
        else -> APP_SEARCH
    }
}
