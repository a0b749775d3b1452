/*
 * Builds the app shell around the navigation graph: system bars, the tab bar or side rail, the
 * mini player and the content area. The navPlacement string decides where tabs go. "Top" puts the
 * bar in DramTopBar, a side rail leaves DramBottomBar without tabs, and any other value puts the
 * bar at the bottom. On the player screen all tab bars and the mini player are left out, and the
 * content ignores scaffold padding. The bar and the rail share isOn for selection and openTab for
 * switching, so both behave the same.
 */
package com.brarinex.app.ui

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.brarinex.app.navigation.Routes
import com.brarinex.app.playback.EXTRA_WORK_ID
import com.brarinex.app.ui.components.MiniPlayerContent
import com.brarinex.app.ui.components.MiniPlayerDisposeResult
import com.brarinex.app.ui.components.MiniPlayerListener
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.session.MediaController
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.AssetEntity
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.data.repository.navBarColorOr
import com.brarinex.app.data.repository.navSelectedColorOr
import com.brarinex.app.navigation.AppNavGraph
import com.brarinex.app.navigation.BottomDestination
import com.brarinex.app.ui.components.IconSlots
import com.brarinex.app.ui.components.ThemedIcon

/** Hides or shows the system bars and keeps their icons readable on the theme background. */
@Composable
fun ApplySystemBars(fullscreen: Boolean, backgroundColor: Long) {
    val view = LocalView.current
    // Keyed on both arguments, so the bars are reapplied whenever fullscreen or the background
    // changes.
    LaunchedEffect(fullscreen, backgroundColor) {
        var context = view.context
        // LocalView's context can be a ContextWrapper around the Activity, so wrappers are peeled
        // off until an Activity appears. Without one the effect returns and leaves the bars alone.
        while (context is ContextWrapper && context !is Activity) context = context.baseContext
        val window = (context as? Activity)?.window ?: return@LaunchedEffect
        val insets = WindowCompat.getInsetsController(window, view)
        // While hidden, a swipe brings the bars back only for a short time.
        insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (fullscreen) insets.hide(WindowInsetsCompat.Type.systemBars())
        else insets.show(WindowInsetsCompat.Type.systemBars())
        // Above 0.5 luminance counts as a light background, so dark icons are requested. For
        // example, 0xFFFFFFFF (luminance 1) gives dark icons, and 0xFF000000 (luminance 0) gives
        // light ones.
        val light = Color(backgroundColor).luminance() > 0.5f
        insets.isAppearanceLightStatusBars = light
        insets.isAppearanceLightNavigationBars = light
    }
}

/**
 * Fallback icon handed to ThemedIcon. The when has no else branch, so it must name every
 * BottomDestination.
 */
private fun BottomDestination.fallbackIcon(): ImageVector = when (this) {
    BottomDestination.Shelf -> Icons.Filled.LibraryBooks
    BottomDestination.Favorites -> Icons.Filled.Favorite
    BottomDestination.Tags -> Icons.Filled.LocalOffer
    BottomDestination.Notes -> Icons.Filled.Notes
    BottomDestination.Stats -> Icons.Filled.BarChart
    BottomDestination.Settings -> Icons.Filled.Settings
    BottomDestination.Search -> Icons.Filled.Search
}

/**
 * The whole hierarchy is searched, so a destination nested under a tab's route still marks that
 * tab selected. A null destination selects nothing.
 */
private fun NavDestination?.isOn(destination: BottomDestination): Boolean =
    this?.hierarchy?.any { it.route == destination.route } == true

/** Switches tabs the usual way: one copy of each tab, its state kept while away. */
private fun NavHostController.openTab(destination: BottomDestination) {
    navigate(destination.route) {
        // The stack is popped to the start destination and the tab being left has its state saved.
        // restoreState brings back the target tab's saved stack, and launchSingleTop stops a
        // re-tap from stacking a second copy.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** The navigation bar used at the bottom, or at the top when navPlacement is "Top". */
@Composable
private fun DramNavBar(
    destinations: List<BottomDestination>,
    current: NavDestination?,
    nav: NavHostController,
    theme: SerializableThemeConfig,
    applied: AppliedTheme,
    assets: List<AssetEntity>,
) {
    val selected = Color(theme.navSelectedColorOr())
    // A stored 0 means no unselected colour is set, and it maps to Color.Unspecified.
    val unselected = if (theme.navUnselectedColor != 0L) Color(theme.navUnselectedColor) else Color.Unspecified
    // navBarOpacity becomes the alpha of the configured colour, or of navBarColorOr's fallback.
    NavigationBar(containerColor = Color(theme.navBarColorOr()).copy(alpha = theme.navBarOpacity)) {
        destinations.forEach { destination ->
            NavigationBarItem(
                selected = current.isOn(destination),
                onClick = { nav.openTab(destination) },
                icon = { ThemedIcon(IconSlots.forNav(destination), destination.fallbackIcon(), destination.label, applied, assets) },
                label = { Text(destination.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = selected,
                    selectedTextColor = selected,
                    unselectedIconColor = unselected,
                    unselectedTextColor = unselected,
                ),
            )
        }
    }
}

/** The side rail shown when navPlacement is "Left" or "Right". */
@Composable
fun AppNavRail(
    destinations: List<BottomDestination>,
    current: NavDestination?,
    nav: NavHostController,
    theme: SerializableThemeConfig,
    applied: AppliedTheme,
    assets: List<AssetEntity>,
) {
    val selected = Color(theme.navSelectedColorOr())
    // Same colour rules as DramNavBar, so the rail and the bar look alike.
    val unselected = if (theme.navUnselectedColor != 0L) Color(theme.navUnselectedColor) else Color.Unspecified
    NavigationRail(
        modifier = Modifier.fillMaxHeight(),
        containerColor = Color(theme.navBarColorOr()).copy(alpha = theme.navBarOpacity),
    ) {
        destinations.forEach { destination ->
            NavigationRailItem(
                selected = current.isOn(destination),
                onClick = { nav.openTab(destination) },
                icon = { ThemedIcon(IconSlots.forNav(destination), destination.fallbackIcon(), destination.label, applied, assets) },
                label = { Text(destination.label) },
                colors = NavigationRailItemDefaults.colors(
                    selectedIconColor = selected,
                    selectedTextColor = selected,
                    unselectedIconColor = unselected,
                    unselectedTextColor = unselected,
                ),
            )
        }
    }
}

/**
 * Top placement: draws the tab bar only when placement is exactly "Top" and this is not the player
 * screen, and otherwise emits nothing.
 */
@Composable
fun DramTopBar(
    placement: String?,
    isPlayer: Boolean,
    destinations: List<BottomDestination>,
    current: NavDestination?,
    nav: NavHostController,
    theme: SerializableThemeConfig,
    applied: State<AppliedTheme>,
    assets: State<List<AssetEntity>>,
) {
    if (placement == "Top" && !isPlayer) {
        DramNavBar(destinations, current, nav, theme, applied.value, assets.value)
    }
}

/**
 * Bottom area: the mini player, with the tab bar under it when the bar belongs at the bottom.
 */
@Composable
fun DramBottomBar(
    placement: String?,
    sideRail: Boolean,
    isPlayer: Boolean,
    destinations: List<BottomDestination>,
    current: NavDestination?,
    nav: NavHostController,
    theme: SerializableThemeConfig,
    controller: MediaController?,
    container: AppContainer,
    applied: State<AppliedTheme>,
    assets: State<List<AssetEntity>>,
) {
    Column {
        PlayerBottomBar(isPlayer, theme, controller, container, nav, applied)
        // A null or any non-"Top" placement counts as bottom. For example, placement null with
        // sideRail false shows the bar, while sideRail true leaves the tabs to the rail.
        if (!sideRail && placement != "Top" && !isPlayer) {
            DramNavBar(destinations, current, nav, theme, applied.value, assets.value)
        }
    }
}

/** The mini player above the navigation bar; the player screen has its own controls. */
@Composable
fun PlayerBottomBar(
    isPlayer: Boolean,
    theme: SerializableThemeConfig,
    controller: MediaController?,
    container: AppContainer,
    nav: NavHostController,
    applied: State<AppliedTheme>,
) {
    // Nothing is shown on the player screen or before a controller exists. These returns come
    // before any remember, so state is only created for the visible case.
    if (isPlayer || controller == null) return
    // Both states are seeded from the controller and recreated when it changes. A mediaId that is
    // not a number gives null and hides the mini player.
    val trackId = remember(controller) { mutableStateOf(controller.currentMediaItem?.mediaId?.toLongOrNull()) }
    val isPlaying = remember(controller) { mutableStateOf(controller.isPlaying) }
    // The listener gets the same state objects, so controller events recompose this bar. The
    // returned dispose result is built from the same controller and listener and runs when the
    // controller changes or the bar leaves composition.
    DisposableEffect(controller) {
        val listener = MiniPlayerListener(trackId, isPlaying)
        controller.addListener(listener)
        MiniPlayerDisposeResult(controller, listener)
    }
    // Nothing loaded: no mini player.
    val current = trackId.value ?: return
    val item = controller.currentMediaItem
    // A missing item, metadata or extras gives work id 0, and Bundle.getLong also returns 0 when
    // the key is absent.
    val workId = item?.mediaMetadata?.extras?.getLong(EXTRA_WORK_ID) ?: 0L
    // A tap opens the player on the current work and track.
    Box(Modifier.clickable { nav.navigate(Routes.player(workId, current)) }) {
        // A missing title shows as empty text. A cover image is drawn only when the item has an
        // artworkUri.
        MiniPlayerContent(controller, item?.mediaMetadata?.title?.toString().orEmpty(), 6f, container, applied.value) {
            item?.mediaMetadata?.artworkUri?.let { cover ->
                AsyncImage(
                    model = cover,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

/**
 * Overload for screens that are never the player: isPlayer is false, so the content is padded.
 */
@Composable
fun DramScreenContent(
    padding: PaddingValues,
    nav: NavHostController,
    container: AppContainer,
    applied: State<AppliedTheme>,
) = DramScreenContent(padding, nav, container, false, applied)

/** The navigation graph inside the scaffold; the player draws edge to edge. */
@Composable
fun DramScreenContent(
    padding: PaddingValues,
    nav: NavHostController,
    container: AppContainer,
    isPlayer: Boolean,
    applied: State<AppliedTheme>,
) {
    // The player screen gets a bare Modifier and draws under the bars. Every other screen is inset
    // by the scaffold padding.
    AppNavGraph(nav, container, applied.value, if (isPlayer) Modifier else Modifier.padding(padding))
}
