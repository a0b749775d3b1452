package com.brarinex.app.ui.screens

/**
 * Each entry carries its Chinese heading text in title.
 */
enum class PlayerSettingsSection(val title: String) {
    Layout("播放器布局"),
    Subtitle("字幕设置"),
    DesktopLyrics("桌面字幕设置"),
    Interface("界面设置"),
    Immersive("沉浸设置")
}
