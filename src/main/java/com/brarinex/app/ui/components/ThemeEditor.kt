package com.brarinex.app.ui.components

import com.brarinex.app.data.repository.SerializableThemeConfig

/** Shared live-edit context for appearance settings. */
class ThemeEditor(val cfg: SerializableThemeConfig, val edit: ((SerializableThemeConfig) -> SerializableThemeConfig) -> Unit)
