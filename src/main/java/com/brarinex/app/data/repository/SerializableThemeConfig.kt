package com.brarinex.app.data.repository

import kotlinx.serialization.Serializable

/**
 * A theme as stored in ThemeEntity.configJson. Only name lacks a default; colours use 0 for
 * "unset" (each has a fallback), enum-valued settings are stored by name.
 */
@Serializable
data class SerializableThemeConfig(
    val id: Long = 0,
    val name: String,
    // Layout and opacity
    val homeLayoutMode: String = "Shelf",
    val playerLayoutMode: String = "ClassicCd",
    val subtitleDisplayMode: String = "CurrentLine",
    val backgroundOpacity: Float = 0.35f,
    val navBarOpacity: Float = 0.72f,
    val subtitleBackgroundOpacity: Float = 0f,
    val playerPanelOpacity: Float = 0.68f,
    val shelfCardOpacity: Float = 0.86f,
    val settingsCardOpacity: Float = 0.86f,
    val navPlacement: String = "Bottom",
    val globalFullscreen: Boolean = false,
    // Colours
    val primaryColor: Long = DEFAULT_PRIMARY_COLOR,
    val backgroundColor: Long = DEFAULT_BACKGROUND_COLOR,
    val secondaryColor: Long = DEFAULT_SECONDARY_COLOR,
    val surfaceColor: Long = 0L,
    val textColor: Long = 0L,
    val navBarColor: Long = 0L,
    val navSelectedColor: Long = 0L,
    val navUnselectedColor: Long = 0L,
    val subtitleActiveColor: Long = 0L,
    val subtitleTextColor: Long = 0L,
    val sliderColor: Long = 0L,
    val playerGlowColor: Long = 0L,
    // Assets
    val fontAssetId: Long? = null,
    val backgroundAssetIds: List<Long> = emptyList(),
    val iconAssetMap: Map<String, List<Long>> = emptyMap(),
    val randomizeIcons: Boolean = false,
    val iconRandomMode: String = "Slot",
    val iconShuffleSeed: Int = 0,
    val detailHeaderBackgroundAssetId: Long? = null,
    val sliderThumbAssetId: Long? = null,
    val playerRecordCoverAssetId: Long? = null,
    val profileAvatarAssetId: Long? = null,
    val profileFrameAssetId: Long? = null,
    // Otome player backgrounds
    val otomeBackgroundApplyScope: String = "Work",
    val otomeWorkBackgroundModes: Map<String, String> = emptyMap(),
    val otomeTrackBackgroundModes: Map<String, String> = emptyMap(),
    val otomeWorkLandscapeBackgroundAssetIds: Map<String, Long> = emptyMap(),
    val otomeWorkPortraitBackgroundAssetIds: Map<String, Long> = emptyMap(),
    val otomeTrackLandscapeBackgroundAssetIds: Map<String, Long> = emptyMap(),
    val otomeTrackPortraitBackgroundAssetIds: Map<String, Long> = emptyMap(),
    val otomeDialogLandscapeBackgroundAssetId: Long? = null,
    val otomeDialogPortraitBackgroundAssetId: Long? = null,
    // Shelf
    val shelfSortMode: String = "Custom",
    val shelfView: String = "Square",
    val shelfColumns: Int = 3,
    val shelfShowTitles: Boolean = true,
    val shelfShowBadges: Boolean = true,
    // Subtitles
    val showTranslation: Boolean = true,
    val showFurigana: Boolean = true,
    val showRomaji: Boolean = false,
    // Playback
    val repeatMode: String = "None",
    val afterTrackAction: String = "AutoNext",
    // Desktop lyrics
    val desktopLyricsEnabled: Boolean = false,
    val desktopLyricsLocked: Boolean = false,
    val desktopLyricsFontSize: Float = 18f,
    val desktopLyricsTextColor: Long = 0xFFFFFFFF,
    val desktopLyricsBgColor: Long? = null,
    val desktopLyricsBgOpacity: Float = 0.35f,
    val desktopLyricsOpacity: Float = 1f,
    val desktopLyricsBgImageAssetId: Long? = null,
    val desktopLyricsShadow: Boolean = true,
    val desktopLyricsWidth: Float = 320f,
    val desktopLyricsHeight: Float = 0f,
    val desktopLyricsScroll: Boolean = false,
    val desktopLyricsOrientation: String = "Horizontal",
    // Search
    val searchPriorityOrder: List<String> = SearchPriority.defaultOrder,
    val searchBlockedTypes: List<String> = emptyList(),
)
