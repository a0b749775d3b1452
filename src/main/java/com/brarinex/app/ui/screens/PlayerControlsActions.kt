package com.brarinex.app.ui.screens

/**
 * Groups the nine control callbacks into one value.
 */
internal data class PlayerControlsActions(
    val onPrevious: () -> Unit,
    val onNext: () -> Unit,
    val onShowSpeed: () -> Unit,
    val onToggleDesktopLyrics: () -> Unit,
    val onToggleImmersive: () -> Unit,
    val onShowQueue: () -> Unit,
    val onShowSleepTimer: () -> Unit,
    val onToggleRepeat: () -> Unit,
    val onInteraction: () -> Unit
)
