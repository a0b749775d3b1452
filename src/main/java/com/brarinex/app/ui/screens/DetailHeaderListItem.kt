/*
 * Renders the detail header as a lazy list item. It matches the grid variant except for the item
 * scope, so any change here likely belongs in both. Content reads work.value and tracks.value, so
 * the header recomposes when either state changes. The edit-info, edit-tags and playback-settings
 * callbacks only raise their flag; resetting each flag falls to whatever reacts to it.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.data.db.TrackEntity
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.data.repository.TagChip
import com.brarinex.app.ui.components.CropImagePicker

internal class DetailHeaderListItem(
    private val tags: List<TagChip>,
    private val appliedTheme: AppliedTheme,
    private val detailHeaderBackgroundUri: String?,
    private val coverPicker: CropImagePicker,
    private val playAll: () -> Unit,
    private val work: State<DramaWorkEntity?>,
    private val tracks: State<List<TrackEntity>>,
    private val editingWorkInfo: MutableState<Boolean>,
    private val editingWorkTags: MutableState<Boolean>,
    private val showPlaybackSettings: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        DetailHeader(
            work = work.value,
            trackCount = tracks.value.size,
            tags = tags,
            themeConfig = appliedTheme.config,
            detailHeaderBackgroundUri = detailHeaderBackgroundUri,
            onPickCover = { coverPicker.pick(1f, false, "image/*", "video/*") },
            onEditInfo = { editingWorkInfo.value = true },
            onEditTags = { editingWorkTags.value = true },
            onPlayAll = playAll,
            onPlaybackSettings = { showPlaybackSettings.value = true },
        )
    }
}
