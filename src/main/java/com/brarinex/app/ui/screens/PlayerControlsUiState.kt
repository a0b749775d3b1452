package com.brarinex.app.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.media3.common.Player
import com.brarinex.app.data.db.AssetEntity
import com.brarinex.app.data.repository.AppliedTheme

/**
 * Snapshot of the state the player controls read. player is
 * nullable, so any code reading it must handle the case where no player is present.
 */
internal data class PlayerControlsUiState(
    val isPlaying: Boolean,
    val position: Long,
    val duration: Long,
    val player: Player?,
    val appliedTheme: AppliedTheme,
    val assets: List<AssetEntity>,
    val sliderColor: Color,
    val glowColor: Color,
    val onBg: Color,
    val thumbPath: String?,
    val trackHeight: Float,
    val thumbSize: Float,
    val controlIconSize: Float,
    val hasPrevious: Boolean,
    val hasNext: Boolean,
    val desktopLyricsEnabled: Boolean,
    val manualImmersive: Boolean,
    val activeColor: Color,
    val playbackSpeed: Float,
    val queueHasItems: Boolean,
    val sleepTimerActive: Boolean,
    val repeatMode: Int
)
