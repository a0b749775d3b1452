/*
 * Reads the work's current chips from Compose state and makes repository calls only for links that
 * changed, so tags kept in the selection get no writes.
 */
package com.brarinex.app.ui.screens

import androidx.compose.runtime.State

import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.data.repository.AssignedTagChip
import com.brarinex.app.data.repository.LibraryRepository
import com.brarinex.app.model.TargetType

/**
 * 作品弹窗的标签落库：对照原关联集计算差量，再写入当前选中，最后新建并关联新标签名。
 */
suspend fun saveWorkTags(
    selectedTagIds: Set<Long>,
    newTagNames: Set<String>,
    workTags: State<List<AssignedTagChip>>,
    library: LibraryRepository,
    work: DramaWorkEntity,
) {
    // With original {1,2} and selected {2,3}, tag 1 is unlinked, tag 3 is linked, and tag 2 is
    // left untouched.
    val originalIds = workTags.value.map { it.tagId }.toSet()
    (originalIds - selectedTagIds).forEach { id ->
        library.removeTagFromTarget(id, TargetType.Work, work.id)
    }
    (selectedTagIds - originalIds).forEach { id ->
        library.tagTarget(id, TargetType.Work, work.id)
    }
    // Each name goes to addTag, and its result is linked only if it is positive, so a zero or
    // negative id leaves that name unlinked.
    newTagNames.forEach { name ->
        val existingId = library.addTag(name)
        if (existingId > 0) library.tagTarget(existingId, TargetType.Work, work.id)
    }
}
