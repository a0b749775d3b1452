package com.brarinex.app.data.repository

/** 书架角标：一部作品的音轨数、收藏数与感想数。 */
data class CountBundle(val tracks: Int = 0, val favorites: Int = 0, val notes: Int = 0)
