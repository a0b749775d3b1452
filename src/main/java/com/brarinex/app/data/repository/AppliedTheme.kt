/*
 * Bundles a theme config with optional URIs for background, font, lyrics background and profile
 * images.
 */
package com.brarinex.app.data.repository

data class AppliedTheme(
    val config: SerializableThemeConfig,
    val backgroundUri: String? = null,
    val fontUri: String? = null,
    val desktopLyricsBgUri: String? = null,
    val profileAvatarUri: String? = null,
    val profileFrameUri: String? = null,
)
