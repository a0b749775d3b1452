/*
 * Draws the app shell around the navigation graph. DramApp collects theme assets, follows the back
 * stack to find the current destination and whether it is a player route, and paints the theme
 * colour and optional background image. It then builds a DramAppContent from these values and
 * invokes it at once. DramAppContent picks one of two layouts: a side rail beside a scaffold, or a
 * scaffold with top and bottom bars. The applied theme and assets are passed on as State objects,
 * and the child composables read them.
 */
package com.brarinex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import coil.compose.AsyncImage
import java.io.File
import androidx.media3.session.MediaController
import androidx.navigation.NavDestination
import androidx.navigation.NavHostController
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.AssetEntity
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.navigation.BottomDestination
import com.brarinex.app.playback.rememberMediaController

/**
 * Holds only values that DramApp computed during one composition. DramApp builds a fresh instance
 * on every recomposition, so no field outlives that pass.
 */
private class DramAppContent(
    private val theme: SerializableThemeConfig,
    private val isPlayer: Boolean,
    private val sideRail: Boolean,
    private val placement: String?,
    private val destinations: List<BottomDestination>,
    private val currentDestination: NavDestination?,
    private val navController: NavHostController,
    private val applied: State<AppliedTheme>,
    private val assets: State<List<AssetEntity>>,
    private val controller: MediaController?,
    private val container: AppContainer,
) {
    /**
     * Being an operator, the instance is called like a function, as `DramAppContent(...)()`.
     */
    @Composable
    operator fun invoke() {
        // Runs before either layout branch, so the fullscreen flag and background colour are
        // applied whatever the placement or route.
        ApplySystemBars(theme.globalFullscreen, theme.backgroundColor)
        // The player screen draws under the status bar; every other screen is inset below it.
        val contentInsets: Modifier = if (isPlayer) {
            Modifier
        } else {
            Modifier.windowInsetsPadding(WindowInsets.statusBars)
        }
        Box(modifier = Modifier.fillMaxSize().then(contentInsets)) {
            // On a player route with Left or Right placement, this falls through to the scaffold
            // branch, and sideRail is still passed to DramBottomBar as true.
            if (sideRail && !isPlayer) {
                // Side rail layout: the rail sits left or right of the scaffold.
                Row(modifier = Modifier.fillMaxSize()) {
                    // sideRail is true only for exactly "Left" or "Right", so exactly one of the
                    // two rail calls runs. Placing the rail before the scaffold in the Row puts it
                    // on the left.
                    if (placement == "Left") {
                        // Reading applied.value and assets.value here makes this composable
                        // recompose when either State changes.
                        AppNavRail(
                            destinations,
                            currentDestination,
                            navController,
                            theme,
                            applied.value,
                            assets.value
                        )
                    }
                    // weight(1f) gives the scaffold all the width the rail leaves. Its bottom bar
                    // is only PlayerBottomBar, since the rail carries the destinations. This
                    // branch runs only when isPlayer is false, so its DramScreenContent call
                    // leaves isPlayer out.
                    Scaffold(
                        modifier = Modifier.weight(1f),
                        bottomBar = {
                            PlayerBottomBar(
                                isPlayer,
                                theme,
                                controller,
                                container,
                                navController,
                                applied
                            )
                        },
                        containerColor = Color.Transparent,
                    ) { innerPadding ->
                        DramScreenContent(innerPadding, navController, container, applied)
                    }
                    // Emitted after the scaffold, so the rail sits at the right edge.
                    if (placement == "Right") {
                        AppNavRail(
                            destinations,
                            currentDestination,
                            navController,
                            theme,
                            applied.value,
                            assets.value
                        )
                    }
                }
            } else {
                // Both bars get the placement and player flag, together with unread State objects,
                // so they decide for themselves what to show.
                Scaffold(
                    topBar = {
                        DramTopBar(
                            placement,
                            isPlayer,
                            destinations,
                            currentDestination,
                            navController,
                            theme,
                            applied,
                            assets
                        )
                    },
                    bottomBar = {
                        DramBottomBar(
                            placement,
                            sideRail,
                            isPlayer,
                            destinations,
                            currentDestination,
                            navController,
                            theme,
                            controller,
                            container,
                            applied,
                            assets
                        )
                    },
                    containerColor = Color.Transparent,
                ) { innerPadding ->
                    DramScreenContent(innerPadding, navController, container, isPlayer, applied)
                }
            }
        }
    }
}

/**
 * The app's shell: the theme background, then the bars or side rail that navPlacement picks around
 * the navigation graph.
 */
@Composable
fun DramApp(container: AppContainer, applied: State<AppliedTheme>) {
    // remember keeps the same flow across recompositions, so collectAsState does not resubscribe.
    // The list is empty until the first emission.
    val assets = remember { container.themeRepository.observeAssets() }.collectAsState(emptyList())
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = backStackEntry?.destination
    // A null destination gives false. A route such as "player/7" gives true, while "player"
    // without the slash gives false.
    val isPlayer = currentDestination?.route?.startsWith("player/") == true
    val theme = applied.value.config
    val placement = theme.navPlacement
    // Any other placement, including null, gives the scaffold-with-bars layout.
    val sideRail = placement == "Left" || placement == "Right"
    val destinations = listOf(
        BottomDestination.Shelf,
        BottomDestination.Favorites,
        BottomDestination.Tags,
        BottomDestination.Notes,
        BottomDestination.Stats,
        BottomDestination.Settings,
    )
    // May be null. It is handed to both bottom-bar paths as it is.
    val controller: MediaController? = rememberMediaController()
    // Children stack in order: the solid colour, then the image, then the content. This is why the
    // scaffolds use transparent containers.
    Box(modifier = Modifier.fillMaxSize().background(Color(theme.backgroundColor))) {
        // The URI string is opened as a local file path. When it is null, only the solid colour
        // shows.
        applied.value.backgroundUri?.let { uri ->
            AsyncImage(
                model = File(uri),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alpha = theme.backgroundOpacity,
            )
        }
        // Constructed and invoked in the same expression, so the layout always reflects this
        // composition's values.
        DramAppContent(
            theme, isPlayer, sideRail, placement, destinations, currentDestination, navController,
            applied, assets, controller, container,
        )()
    }
}
