/*
 * Stores the player, title, elevation, container, theme and content slot for MiniPlayerOverlay, so
 * invoking this function replays that call with the same values.
 */
package com.brarinex.app.ui.components

/** 重组时以捕获的参数重新调用 MiniPlayerOverlay。 */
private class MiniPlayerOverlayRestart(
    private val player: androidx.media3.common.Player,
    private val title: String,
    private val elevation: Float,
    private val container: com.brarinex.app.data.AppContainer,
    private val theme: com.brarinex.app.data.repository.AppliedTheme,
    private val content: @androidx.compose.runtime.Composable () -> Unit,
    private val flags: Int
) : @androidx.compose.runtime.Composable (androidx.compose.runtime.Composer, Int) -> Unit {
    /**
     * This matches the (Composer, Int) signature of the implemented type, and the call below uses
     * only the values captured at construction.
     */
    @androidx.compose.runtime.Composable
    override fun invoke(composer: androidx.compose.runtime.Composer, changed: Int) {
        // Named arguments bind each stored field to its parameter, and the content slot is
        // forwarded as given so it is composed again inside the overlay.
        MiniPlayerOverlay(
            player = player,
            title = title,
            elevation = elevation,
            container = container,
            theme = theme,
            content = content
        )
    }
}
