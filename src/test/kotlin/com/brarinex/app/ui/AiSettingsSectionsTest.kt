/*
 * Drives the AI recognition and translation settings sections the way a user would, against a
 * LocalTranscriptionServer that accepts key "sk-1" and lists models. Both sections share one
 * settings State collected from aiSettingsRepository and one status string, so each save shows up
 * in a status label the test waits for. At the end the test reads the stored settings to check
 * what each save wrote.
 */
package com.brarinex.app.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.brarinex.app.DramApplication
import com.brarinex.app.data.repository.AiSettings
import com.brarinex.app.stubs.LocalTranscriptionServer
import com.brarinex.app.subtitle.WhisperEnvironment
import com.brarinex.app.ui.screens.AiRecognitionSection
import com.brarinex.app.ui.screens.AiTranslationSection
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiSettingsSectionsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Both sections have fields with the same labels: index 0 is recognition and 1 is translation.
     * hasSetTextAction skips plain labels, and the scroll brings the field into the scrolling
     * column's view.
     */
    private fun field(label: String, index: Int, text: String) =
        compose.onAllNodes(hasSetTextAction() and hasText(label))[index].performScrollTo().performTextReplacement(text)

    /**
     * Polls for up to 20 s until any node shows the text.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * use closes the server when the test ends, even on failure.
     */
    @Test fun savesApiRecognitionAndTranslationAndShowsTheirStatus() = LocalTranscriptionServer("sk-1").use { server ->
        val container = (compose.activity.application as DramApplication).container
        compose.setContent {
            // remember keeps the same flow across recompositions; AiSettings() is shown until the
            // first value arrives.
            val ai = remember { container.aiSettingsRepository.settings }.collectAsState(AiSettings())
            val scope = rememberCoroutineScope()
            val status = remember { mutableStateOf("") }
            val report = WhisperEnvironment.report(compose.activity)
            Column(Modifier.verticalScroll(rememberScrollState())) {
                AiRecognitionSection(scope, container, report, ai, status) {}
                AiTranslationSection(scope, container, ai, status)
            }
        }
        // Choosing the API provider shows the model-list button that the next line waits for.
        compose.onNodeWithText("API").performClick()
        waitFor("获取模型列表")
        field("API 地址", 0, server.url)
        field("API Key", 0, "sk-1")
        // Fetches the model list from the server with the address and key just typed; whisper-1
        // must appear and is picked.
        compose.onAllNodesWithText("获取模型列表")[0].performClick()
        waitFor("whisper-1")
        compose.onNodeWithText("whisper-1").performClick()
        // The first save button belongs to the recognition section.
        compose.onAllNodesWithText("保存")[0].performScrollTo().performClick()
        waitFor("API：whisper-1")

        field("API 地址", 1, server.url)
        field("API Key", 1, "sk-2")
        // The translation model is typed in rather than fetched.
        field("模型", 1, "gpt-4o-mini")
        compose.onAllNodesWithText("保存")[1].performScrollTo().performClick()
        waitFor("gpt-4o-mini → 简体中文")
        val saved = runBlocking { container.aiSettingsRepository.settings.first() }
        // Recognition keeps key sk-1 while translation stores sk-2, so the two sections save
        // separately.
        assertEquals(listOf("Api", server.url, "sk-1", "whisper-1", "sk-2"), listOf(saved.recognitionProvider, saved.asrBaseUrl, saved.asrApiKey, saved.asrModel, saved.transApiKey))
    }
}
