/*
 * The program's start on this machine: runs MainActivity under Robolectric (the host) and carries
 * out a plain-text script as a person's hands would on a device. Usage: see README.md.
 */
package com.brarinex.app.run

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.DocumentsContract
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import com.brarinex.app.DramApplication
import com.brarinex.app.MainActivity
import com.brarinex.app.data.db.FavoriteEntity
import com.brarinex.app.data.db.NoteEntity
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.model.TargetType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import com.brarinex.app.stubs.LocalDocumentsProvider
import com.brarinex.app.stubs.LocalTranscriptionServer
import com.brarinex.app.stubs.WhisperNativeStandIn
import com.brarinex.app.subtitle.recognizeTrackSubtitles
import kotlinx.coroutines.async
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess

fun main() {
    val result = JUnitCore.runClasses(AppSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h640dp-xhdpi") // wider windows hang Compose dialogs with text fields under Robolectric (robolectric#8460)
class AppSession {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val outDir = File(System.getProperty("screenshot.dir") ?: "target")

    @Test
    fun run() {
        LocalDocumentsProvider.install(compose.activity)
        WhisperNativeStandIn.install(compose.activity.application)
        val script = System.getProperty("script")?.takeIf { it.isNotBlank() }
        val lines = script?.let { File(it).readLines() } ?: listOf("wait 1500", "screenshot screen.png", "texts")
        settle(800)
        for (raw in lines) {
            val line = raw.trim().replace("\$ASR_URL", asrServer?.url.orEmpty())
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val command = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            when (command) {
                "tap" -> node(arg).apply { runCatching { performScrollTo() } }.performClick()
                "longpress" -> node(arg).performTouchInput { longClick() }
                "drag" -> {
                    val (label, dx, dy) = arg.split(" ").let { Triple(it.dropLast(2).joinToString(" "), it[it.size - 2], it.last()) }
                    node(label).performTouchInput { swipe(center, center + Offset(dx.toFloat(), dy.toFloat()), 600) }
                }
                "type" -> typeInto(arg)
                "pick" -> answerPicker(arg)
                "cancelpick" -> answerPicker(null)
                "back" -> compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
                "restart" -> compose.activityRule.scenario.recreate()
                "theme" -> editTheme(arg)
                "library" -> seedLibrary(arg)
                "wait" -> settle(arg.toLongOrNull() ?: 500)
                "screenshot" -> screenshot(arg.ifBlank { "screen.png" })
                "texts" -> printTexts()
                "recognize" -> recognize(arg)
                "asrserver" -> asrServer = LocalTranscriptionServer(arg).also { println("  transcription API stand-in at ${it.url} (\$ASR_URL)") }
                else -> error("unknown command: $line")
            }
            settle(300)
        }
    }

    private var asrServer: LocalTranscriptionServer? = null

    /**
     * `recognize WORK_TITLE` recognizes the work's first track with the AI settings through
     * recognizeTrackSubtitles (what the player and the track actions call) and prints the saved
     * subtitle lines, or why it refused.
     */
    private fun recognize(title: String) {
        val container = (compose.activity.application as DramApplication).container
        val job = container.applicationScope.async {
            runCatching {
                val dao = container.dramaRepository.dramaDao
                val work = dao.getAllWorks().firstOrNull { it.title == title } ?: error("no work titled $title")
                val track = dao.getTracksForWork(work.id).first()
                track to recognizeTrackSubtitles(container, track)
            }
        }
        while (!job.isCompleted) settle(200)
        runBlocking { job.await() }
            .onSuccess { (track, count) ->
                println("  recognized $count lines")
                runBlocking { container.dramaRepository.subtitleDao.getSubtitles(track.id) }
                    .forEach { println("  ${it.startMillis}-${it.endMillis} ms: ${it.text}") }
            }
            .onFailure { println("  recognition failed: ${it.message}") }
    }

    /** Lets the app's background work (Room, DataStore) finish while the UI keeps up. */
    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            compose.waitForIdle()
        } while (System.currentTimeMillis() < end)
    }

    /** A node by its exact text, else its content description, else text containing [label]. */
    private fun node(label: String): SemanticsNodeInteraction {
        for (matcher in listOf(hasText(label), hasContentDescription(label), hasText(label, substring = true))) {
            val found = compose.onAllNodes(matcher, useUnmergedTree = true)
            if (found.fetchSemanticsNodes().isNotEmpty()) return found.onFirst()
        }
        error("nothing on screen reads \"$label\"")
    }

    /** `type TEXT` types into the first field; `type LABEL => TEXT` into the field showing LABEL. */
    private fun typeInto(arg: String) {
        val (label, text) = if (" => " in arg) arg.substringBefore(" => ") to arg.substringAfter(" => ") else null to arg
        val fields = if (label == null) compose.onAllNodes(hasSetTextAction())
        else compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))
        val field = fields.onFirst()
        if (label == null) field.performTextInput(text) else field.performTextReplacement(text)
    }

    /**
     * Answers the picker the app started last with paths on this machine (several separated by
     * " | "), through the local documents provider; null cancels it.
     */
    private fun answerPicker(arg: String?) {
        val activity = compose.activity
        val started = shadowOf(activity).nextStartedActivityForResult ?: error("no picker is open")
        val request = started.intent
        val result = when {
            arg == null -> null
            request.action == Intent.ACTION_OPEN_DOCUMENT_TREE -> Intent().setData(LocalDocumentsProvider.treeUri(File(arg)))
            request.action == Intent.ACTION_CREATE_DOCUMENT -> {
                val target = File(arg).apply { parentFile?.mkdirs(); writeBytes(ByteArray(0)) }
                Intent().setData(LocalDocumentsProvider.documentUri(target))
            }
            else -> {
                val uris = arg.split(" | ").map { LocalDocumentsProvider.documentUri(File(it.trim())) }
                Intent().setData(uris.first()).apply {
                    if (request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
                        clipData = ClipData.newRawUri(null, uris.first()).also { clip ->
                            uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
                        }
                    }
                }
            }
        }
        compose.runOnUiThread {
            shadowOf(activity).receiveResult(request, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }
        if (arg != null) println("  picked $arg")
    }

    /**
     * `theme FIELD=VALUE` edits one field of the stored current theme (JSON value, or a bare
     * string), for settings whose screen is not written yet.
     */
    private fun editTheme(arg: String) {
        val container = (compose.activity.application as DramApplication).container
        val field = arg.substringBefore('=').trim()
        val raw = arg.substringAfter('=').trim()
        val isJson = raw.firstOrNull() in listOf('[', '{', '"') || raw == "true" || raw == "false" || raw.toDoubleOrNull() != null
        val value = if (isJson) Json.parseToJsonElement(raw) else JsonPrimitive(raw)
        runBlocking {
            container.themeRepository.updateCurrentTheme { config ->
                val json = Json { ignoreUnknownKeys = true }
                val edited = JsonObject(json.encodeToJsonElement(SerializableThemeConfig.serializer(), config).jsonObject + (field to value))
                json.decodeFromJsonElement(SerializableThemeConfig.serializer(), edited)
            }
        }
    }

    /**
     * `library DIR` imports DIR as a work, then makes through the library repository what the work
     * detail and player screens make: a work, a track and a line favorite (the line into a new folder
     * 名场面), tags 治愈 (work, track, line) and 恋爱 (work), and notes on the work and two lines.
     */
    private fun seedLibrary(arg: String) = runBlocking {
        val container = (compose.activity.application as DramApplication).container
        val drama = container.dramaRepository
        val library = container.libraryRepository
        drama.importFolder(LocalDocumentsProvider.treeUri(File(arg)))
        val work = drama.observeWorks().first().first()
        val tracks = drama.observeTracksForWork(work.id).first()
        val lines = drama.observeSubtitles(tracks.first().id).first()
        val (line1, line2) = lines
        library.addFavorite(FavoriteEntity(type = "Work", workId = work.id, title = work.title))
        library.addFavorite(FavoriteEntity(type = "Track", workId = work.id, trackId = tracks.last().id, title = tracks.last().title, startMillis = 0L))
        val folderId = library.addFavoriteFolder("名场面")
        library.addFavorite(FavoriteEntity(type = "Subtitle", workId = work.id, trackId = line2.trackId, subtitleLineId = line2.id,
            title = tracks.first().title, content = line2.text, startMillis = line2.startMillis, endMillis = line2.endMillis, folderId = folderId))
        val heal = library.addTag("治愈")
        library.tagTarget(heal, TargetType.Work, work.id)
        library.tagTarget(heal, TargetType.Track, tracks.last().id)
        library.tagTarget(heal, TargetType.Subtitle, line2.id)
        library.tagTarget(library.addTag("恋爱", 0xFFE91E63), TargetType.Work, work.id)
        val now = System.currentTimeMillis()
        library.addNote(NoteEntity(targetType = "Work", targetId = work.id, workId = work.id, content = "整部都很好听", rating = 5, updatedAt = now - 3000))
        library.addNote(NoteEntity(targetType = "Subtitle", targetId = line1.id, workId = work.id, trackId = line1.trackId, content = "开场这句很戳", rating = 3, updatedAt = now - 2000))
        library.addNote(NoteEntity(targetType = "Subtitle", targetId = line2.id, workId = work.id, trackId = line2.trackId, content = "第二句一般", updatedAt = now - 1000))
        println("  work ${work.id} ${work.title}: tracks ${tracks.map { it.id to it.title }}, lines ${lines.map { "${it.id}@${it.startMillis}" }}")
    }

    private fun screenshot(name: String) {
        val file = File(name).let { if (it.isAbsolute) it else File(outDir, name) }
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("  saved ${file.path}")
    }

    private fun printTexts() {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.children.forEach { walk(it) }
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("texts on screen:")
        texts.filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
