package com.brarinex.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.brarinex.app.model.ThemeConfig

/**
 * The preferencesDataStore delegate must stay a single top-level property, since two DataStores on
 * one file fail.
 */
internal val Context.themeDataStore: DataStore<Preferences> by preferencesDataStore(name = "theme_preferences")
const val DEFAULT_THEME_NAME = "Glass Minimal"
const val DEFAULT_PRIMARY_COLOR = 0xFF4E7D86L
const val DEFAULT_BACKGROUND_COLOR = 0xFFF2F7F7L
const val DEFAULT_SECONDARY_COLOR = 0xFF6F6478L
const val DEFAULT_PLAYER_GLOW_COLOR = 0xFFB179FFL
const val DEFAULT_SUBTITLE_TEXT_COLOR = 0xFF29151DL

/**
 * The old default palette, used only to recognize configs still on it.
 */
private const val LEGACY_PRIMARY_COLOR = 0xFFB9798FL
private const val LEGACY_BACKGROUND_COLOR = 0xFFFFF7FAL
private const val LEGACY_SECONDARY_COLOR = 0xFF7E4056L

// Replaces the old default palette with the glass default colors and name.
internal fun SerializableThemeConfig.withGlassDefaultPalette(): SerializableThemeConfig {
    // All five fields must match, so any user edit to these colors keeps the config untouched.
    val isLegacyDefaultPalette =
        primaryColor == LEGACY_PRIMARY_COLOR &&
            backgroundColor == LEGACY_BACKGROUND_COLOR &&
            secondaryColor == LEGACY_SECONDARY_COLOR &&
            surfaceColor == 0L &&
            textColor == 0L

    // An unchanged config is returned as the same instance.
    if (!isLegacyDefaultPalette) return this

    return copy(
        name = when {
            // Blank names and names containing this marker become the default name; custom names
            // survive.
            name.isBlank() || name.contains("奶油") -> DEFAULT_THEME_NAME
            else -> name
        },
        primaryColor = DEFAULT_PRIMARY_COLOR,
        backgroundColor = DEFAULT_BACKGROUND_COLOR,
        secondaryColor = DEFAULT_SECONDARY_COLOR
    )
}

/**
 * Zero means unset for these colors, so each falls back to a base color.
 */
fun SerializableThemeConfig.navBarColorOr(): Long = if (navBarColor != 0L) navBarColor else backgroundColor
fun SerializableThemeConfig.navSelectedColorOr(): Long = if (navSelectedColor != 0L) navSelectedColor else primaryColor
fun SerializableThemeConfig.subtitleActiveColorOr(): Long = if (subtitleActiveColor != 0L) subtitleActiveColor else primaryColor
fun SerializableThemeConfig.sliderColorOr(): Long = if (sliderColor != 0L) sliderColor else primaryColor
fun SerializableThemeConfig.playerGlowColorOr(): Long = if (playerGlowColor != 0L) playerGlowColor else DEFAULT_PLAYER_GLOW_COLOR
/**
 * Unset or equal to the default both count as automatic.
 */
fun SerializableThemeConfig.subtitleTextAuto(): Boolean = subtitleTextColor == 0L || subtitleTextColor == DEFAULT_SUBTITLE_TEXT_COLOR
fun ThemeConfig.toSerializable() = SerializableThemeConfig(
    id = this.id,
    name = this.name,
    homeLayoutMode = this.homeLayoutMode.name,
    playerLayoutMode = this.playerLayoutMode.name,
    subtitleDisplayMode = this.subtitleDisplayMode.name,
    backgroundOpacity = this.backgroundOpacity,
    navBarOpacity = this.navBarOpacity,
    subtitleBackgroundOpacity = this.subtitleBackgroundOpacity,
    playerPanelOpacity = this.playerPanelOpacity,
    primaryColor = this.primaryColor,
    backgroundColor = this.backgroundColor,
    fontAssetId = this.fontAssetId,
    backgroundAssetIds = this.backgroundAssetIds,
    iconAssetMap = this.iconAssetMap
)
