/*
 * Wires the app's screens into one NavHost that opens on the shelf. It registers the six bottom
 * destinations plus search, tag detail, work detail and player routes. Each screen's callbacks
 * become navigate or popBackStack calls on the shared controller. Long IDs travel in the route
 * string and are read back from the back stack entry's arguments, so the Routes helpers must build
 * strings that match the patterns declared here.
 */
package com.brarinex.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.ui.screens.FavoritesScreen
import com.brarinex.app.ui.screens.NotesScreen
import com.brarinex.app.ui.screens.PlayerScreen
import com.brarinex.app.ui.screens.SearchScreen
import com.brarinex.app.ui.screens.SettingsScreen
import com.brarinex.app.ui.screens.ShelfScreen
import com.brarinex.app.ui.screens.StatsScreen
import com.brarinex.app.ui.screens.TagDetailScreen
import com.brarinex.app.ui.screens.TagsScreen
import com.brarinex.app.ui.screens.WorkDetailScreen

@Composable
fun AppNavGraph(
    navController: NavHostController,
    container: AppContainer,
    appliedTheme: AppliedTheme,
    modifier: Modifier = Modifier,
) {
    // The shelf is the start destination, so it sits at the root of the back stack, and the
    // popBackStack callbacks below return toward it.
    NavHost(
        navController = navController,
        startDestination = BottomDestination.Shelf.route,
        modifier = modifier,
    ) {
        // The shelf's player callback passes no start position.
        composable(BottomDestination.Shelf.route) {
            ShelfScreen(
                container = container,
                appliedTheme = appliedTheme,
                onWorkClick = { navController.navigate(Routes.workDetail(it)) },
                onNavigateToPlayer = { workId, trackId -> navController.navigate(Routes.player(workId, trackId)) },
                onSearch = { navController.navigate("search") },
            )
        }
        // Favorites, search and tag detail pass a start position through the three-argument
        // Routes.player.
        composable(BottomDestination.Favorites.route) {
            FavoritesScreen(
                container = container,
                appliedTheme = appliedTheme,
                onNavigateToPlayer = { workId, trackId, start -> navController.navigate(Routes.player(workId, trackId, start)) },
                onOpenWork = { navController.navigate(Routes.workDetail(it)) },
            )
        }
        composable(BottomDestination.Tags.route) {
            TagsScreen(
                container = container,
                appliedTheme = appliedTheme,
                onOpenTag = { navController.navigate(Routes.tagDetail(it)) },
            )
        }
        // Like the shelf, notes opens the player with only work and track IDs.
        composable(BottomDestination.Notes.route) {
            NotesScreen(
                container = container,
                appliedTheme = appliedTheme,
                onNavigateToPlayer = { workId, trackId -> navController.navigate(Routes.player(workId, trackId)) },
            )
        }
        composable(BottomDestination.Stats.route) {
            StatsScreen(container = container, appliedTheme = appliedTheme)
        }
        // Settings is the only screen here that receives no appliedTheme.
        composable(BottomDestination.Settings.route) {
            SettingsScreen(container = container)
        }
        // The route is a plain literal, and the shelf's onSearch navigates with the same literal,
        // so the two must be changed together.
        composable("search") {
            SearchScreen(
                container = container,
                appliedTheme = appliedTheme,
                onBack = { navController.popBackStack() },
                onOpenWork = { navController.navigate(Routes.workDetail(it)) },
                onNavigateToPlayer = { workId, trackId, start -> navController.navigate(Routes.player(workId, trackId, start)) },
                onOpenTag = { navController.navigate(Routes.tagDetail(it)) },
            )
        }
        // Because the argument is LongType, a non-numeric segment does not match this route. If
        // the arguments bundle is null, tagId falls back to 0L and the screen is still shown. This
        // screen receives only the container's libraryRepository, not the whole container.
        composable("tag/{tagId}", arguments = listOf(navArgument("tagId") { type = NavType.LongType })) { backStackEntry ->
            val tagId = backStackEntry.arguments?.getLong("tagId") ?: 0L
            TagDetailScreen(
                tagId = tagId,
                libraryRepository = container.libraryRepository,
                appliedTheme = appliedTheme,
                onNavigateToPlayer = { workId, trackId, start -> navController.navigate(Routes.player(workId, trackId, start)) },
                onOpenWork = { navController.navigate(Routes.workDetail(it)) },
                onBack = { navController.popBackStack() },
            )
        }
        // Unlike the tag and player routes, a null arguments bundle returns without composing
        // anything, so the destination stays blank. The player callback reuses the captured workId
        // and sends no start position.
        composable("work/{workId}", arguments = listOf(navArgument("workId") { type = NavType.LongType })) { backStackEntry ->
            val workId = backStackEntry.arguments?.getLong("workId") ?: return@composable
            WorkDetailScreen(
                workId = workId,
                container = container,
                appliedTheme = appliedTheme,
                onNavigateToPlayer = { trackId -> navController.navigate(Routes.player(workId, trackId)) },
                onBack = { navController.popBackStack() },
            )
        }
        // The start query argument is optional with a default of 0L, so a route that omits it
        // still matches.
        composable("player/{workId}/{trackId}?start={start}", arguments = listOf(
            navArgument("workId") { type = NavType.LongType },
            navArgument("trackId") { type = NavType.LongType },
            navArgument("start") { type = NavType.LongType; defaultValue = 0L },
        )) { backStackEntry ->
            val workId = backStackEntry.arguments?.getLong("workId") ?: 0L
            // Each null bundle falls back to 0L. For example, player/5/12 with no query gives
            // workId 5, trackId 12 and startMs 0.
            val trackId = backStackEntry.arguments?.getLong("trackId") ?: 0L
            val startMs = backStackEntry.arguments?.getLong("start") ?: 0L
            PlayerScreen(
                workId = workId,
                trackId = trackId,
                startMs = startMs,
                container = container,
                appliedTheme = appliedTheme,
                onBack = { navController.popBackStack() },
            )
        }
    }
}
