package com.brarinex.app.ui.screens

import com.brarinex.app.model.TargetType

/** 标签/笔记编辑弹层的目标上下文。 */
internal data class TagNoteTarget(
    val type: TargetType,
    val id: Long,
    val workId: Long,
    val trackId: Long?,
)
