package com.brarinex.app.data.db

/** 作品IDとその最初のトラックのID */
data class WorkFirstTrack(val workId: Long, val trackId: Long)
