/*
 * Holds one named theme: home and player layout modes, subtitle display mode, four opacity levels,
 * two colors and optional asset ids for font, backgrounds and icons.
 */
package com.brarinex.app.model

import com.brarinex.app.data.repository.DEFAULT_BACKGROUND_COLOR
import com.brarinex.app.data.repository.DEFAULT_PRIMARY_COLOR

/**
 * Every field except name has a default, so a theme can be built from a name alone.
 */
data class ThemeConfig(
    val id: Long = 0,
    val name: String,
    val homeLayoutMode: HomeLayoutMode = HomeLayoutMode.Shelf,
    val playerLayoutMode: PlayerLayoutMode = PlayerLayoutMode.ClassicCd,
    val subtitleDisplayMode: SubtitleDisplayMode = SubtitleDisplayMode.CurrentLine,
    val backgroundOpacity: Float = 0.35f,
    val navBarOpacity: Float = 0.72f,
    val subtitleBackgroundOpacity: Float = 0f,
    val playerPanelOpacity: Float = 0.68f,
    val primaryColor: Long = DEFAULT_PRIMARY_COLOR,
    val backgroundColor: Long = DEFAULT_BACKGROUND_COLOR,
    val fontAssetId: Long? = null,
    val backgroundAssetIds: List<Long> = emptyList(),
    val iconAssetMap: Map<String, List<Long>> = emptyMap()
)
