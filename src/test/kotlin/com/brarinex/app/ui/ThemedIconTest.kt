package com.brarinex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.ImageLoader
import coil.intercept.Interceptor
import coil.request.ErrorResult
import com.brarinex.app.data.db.AssetEntity
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.components.ThemedIcon
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemedIconTest {
    @get:Rule val compose = createComposeRule()

    @Test fun iconPoolChoiceFollowsModeAndSeed() {
        // Each image the icons ask for is recorded and refused.
        val requested = Collections.synchronizedSet(mutableSetOf<Any>())
        Coil.setImageLoader(ImageLoader.Builder(ApplicationProvider.getApplicationContext<Context>()).components {
            add(Interceptor { chain -> requested += chain.request.data; ErrorResult(null, chain.request, IllegalStateException()) })
        }.build())
        val assets = (1L..8L).map { AssetEntity(it, "Icon", "i$it", "file:///icon$it.png") }
        fun icons(slot: String, cfg: SerializableThemeConfig, seeds: IntRange = 0..0) = @androidx.compose.runtime.Composable {
            seeds.forEach { ThemedIcon(slot, Icons.Default.Home, null, AppliedTheme(cfg.copy(iconShuffleSeed = it)), assets) }
        }
        val global = SerializableThemeConfig(name = "t", randomizeIcons = true, iconRandomMode = "Global")
        compose.setContent {
            // Scrollable, so that every icon is laid out at its size.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Not randomized: the slot's first icon.
                icons("nav.shelf", SerializableThemeConfig(name = "t", iconAssetMap = mapOf("nav.shelf" to listOf(1L, 2L))))()
                // The slot's pool, a seed to an icon (negative hashes stay in range).
                icons("nav.search", SerializableThemeConfig(name = "t", randomizeIcons = true, iconAssetMap = mapOf("nav.search" to listOf(3L, 4L, 5L))), -8..8)()
                // Global with no global pool: every assigned icon of every slot.
                icons("nav.stats", global.copy(iconAssetMap = mapOf("player.play" to listOf(6L), "player.pause" to listOf(7L, 6L))), -8..8)()
                // Global with a global pool: that pool alone.
                icons("nav.stats", global.copy(iconAssetMap = mapOf("__global_pool__" to listOf(8L), "player.play" to listOf(2L))), -8..8)()
            }
        }
        val expected = setOf(1, 3, 4, 5, 6, 7, 8).map { "file:///icon$it.png" }.toSet()
        compose.waitUntil(20_000) { requested.containsAll(expected) }
        assertEquals(expected, requested.toSet())
    }
}
