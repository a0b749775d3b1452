/*
 * Route patterns with placeholders, plus builders that fill them with concrete ids.
 */
package com.brarinex.app.navigation

object Routes {
    const val Search = "search"
    const val Player = "player/{workId}/{trackId}?start={start}"
    const val WorkDetail = "work/{workId}"
    const val TagDetail = "tag/{tagId}"

    fun workDetail(workId: Long) = "work/$workId"
    fun tagDetail(tagId: Long) = "tag/$tagId"
    /**
     * For example, player(3, 7) yields player/3/7?start=0.
     */
    fun player(workId: Long, trackId: Long, start: Long = 0L) =
        "player/$workId/$trackId?start=$start"
}
