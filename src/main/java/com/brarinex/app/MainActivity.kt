/*
 * Shows the Compose UI edge to edge inside the theme that the theme repository reports, and
 * recomposes as that theme changes.
 */
package com.brarinex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.data.repository.DEFAULT_THEME_NAME
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.DramApp
import com.brarinex.app.ui.theme.DramTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val container = (application as DramApplication).container
        setContent {
            // remember keeps one flow across recompositions, so collection is not restarted on
            // each one; until the flow emits, a config carrying only the default theme name is
            // used.
            val applied = remember { container.themeRepository.observeAppliedTheme() }
                .collectAsState(AppliedTheme(SerializableThemeConfig(name = DEFAULT_THEME_NAME)))
            // DramApp receives the same State object that drives DramTheme.
            DramTheme(applied.value) { DramApp(container, applied) }
        }
    }
}
