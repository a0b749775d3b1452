package com.brarinex.app.ui.screens

/**
 * Four shape choices whose ordinals follow Square, Circle, Rectangle, ListRow.
 */
enum class ItemShape { Square, Circle, Rectangle, ListRow }
