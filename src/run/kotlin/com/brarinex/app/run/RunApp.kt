/*
 * The program's start on this machine: runs MainActivity under Robolectric (the host) and carries
 * out a plain-text script as a person's hands would on a device. Usage: see README.md.
 */
package com.brarinex.app.run

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.brarinex.app.playback.PlaybackService
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import com.brarinex.app.DramApplication
import com.brarinex.app.MainActivity
import kotlinx.coroutines.runBlocking
import com.brarinex.app.stubs.LocalDocumentsProvider
import com.brarinex.app.stubs.LocalTranscriptionServer
import com.brarinex.app.stubs.LocalWebDavServer
import com.brarinex.app.stubs.WhisperNativeStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Runs AppSession through JUnitCore rather than a test tool. It prints each failure's stack trace
 * to stderr and exits with 0 on success or 1 otherwise, so a shell script can check the outcome.
 */
fun main() {
    // The app's MediaController binds the real PlaybackService inside the host.
    System.setProperty("robolectric.bindRealServices", "true")
    val result = JUnitCore.runClasses(AppSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Robolectric supplies the Android framework on the JVM, and native graphics mode makes view.draw
 * produce real pixels for screenshots.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h640dp-xhdpi") // wider windows hang Compose dialogs with text fields under Robolectric (robolectric#8460)
class AppSession {
    /**
     * The rule launches MainActivity before run() starts and gives access to its compose tree,
     * main clock and activity scenario.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Relative screenshot names resolve under this directory, taken from the screenshot.dir system
     * property or else "target".
     */
    private val outDir = File(System.getProperty("screenshot.dir") ?: "target")

    @Test
    fun run() {
        // Both installs happen before the first script line, so pickers and transcription answered
        // later find them in place.
        LocalDocumentsProvider.install(compose.activity)
        WhisperNativeStandIn.install(compose.activity.application)
        val script = System.getProperty("script")?.takeIf { it.isNotBlank() }
        // Without a script file, three commands run instead: wait, take screen.png, print the
        // screen's texts.
        val lines = script?.let { File(it).readLines() } ?: listOf("wait 1500", "screenshot screen.png", "texts")
        settle(800)
        for (raw in lines) {
            // Placeholders are replaced line by line with the URL of a server started by an
            // earlier asrserver or webdav command; before such a command has run, they become
            // empty, so the server line must come first.
            val line = raw.trim().replace("\$ASR_URL", asrServer?.url.orEmpty()).replace("\$DAV_URL", davServer?.url.orEmpty())
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // The command is the first word and the argument is the trimmed rest. "tap Save all"
            // gives command tap and argument "Save all"; "texts" gives an empty argument.
            val command = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            when (command) {
                "tap" -> node(arg).apply { runCatching { performScrollTo() } }.performClick()
                "longpress" -> node(arg).performTouchInput { longClick() }
                "drag" -> {
                    // The last two words are the pixel offsets and everything before them is the
                    // label, so labels may contain spaces: "Cover art 0 -200" gives label "Cover
                    // art", dx 0, dy -200. A non-numeric offset throws.
                    val (label, dx, dy) = arg.split(" ").let { Triple(it.dropLast(2).joinToString(" "), it[it.size - 2], it.last()) }
                    node(label).performTouchInput { swipe(center, center + Offset(dx.toFloat(), dy.toFloat()), 600) }
                }
                "type" -> typeInto(arg)
                "pick" -> answerPicker(arg)
                "cancelpick" -> answerPicker(null)
                "back" -> compose.runOnUiThread {
                    // The back key goes to the window on top: an open dialog, else the activity.
                    val dialog = org.robolectric.shadows.ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
                    // Only a ComponentDialog has its own back dispatcher; a shown dialog of
                    // another type lets the back press fall through to the activity.
                    if (dialog is androidx.activity.ComponentDialog) dialog.onBackPressedDispatcher.onBackPressed()
                    else compose.activity.onBackPressedDispatcher.onBackPressed()
                }
                "restart" -> compose.activityRule.scenario.recreate()
                "wait" -> settle(arg.toLongOrNull() ?: 500)
                "screenshot" -> screenshot(arg.ifBlank { "screen.png" })
                "texts" -> printTexts()
                "webdav" -> davServer = LocalWebDavServer(File(arg).apply { mkdirs() }).also { println("  WebDAV stand-in serving $arg at ${it.url} (\$DAV_URL)") }
                "asrserver" -> asrServer = LocalTranscriptionServer(arg).also { println("  transcription API stand-in at ${it.url} (\$ASR_URL)") }
                "player" -> printPlayer()
                "overlay" -> overlay(arg)
                else -> error("unknown command: $line")
            }
            // Every command is followed by 300 ms of settling, so the next command sees its
            // effects.
            settle(300)
        }
    }

    /**
     * Both stay null until the asrserver or webdav command runs; the loop reads them for
     * placeholder substitution.
     */
    private var asrServer: LocalTranscriptionServer? = null
    private var davServer: LocalWebDavServer? = null

    /** Lets the app's background work (Room, DataStore) finish while the UI keeps up. */
    private fun settle(millis: Long) {
        // Each pass sleeps 25 ms of real time so background threads progress. It then runs
        // main-looper tasks due within 25 ms and advances the compose clock by the same amount.
        // The loop runs at least once, even for 0 ms.
        val end = System.currentTimeMillis() + millis
        do {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            // Compose's clock moves only with frames: advance it too, so delays in effects
            // (e.g. the search's debounce) pass as they would on a device.
            compose.mainClock.advanceTimeBy(25)
            compose.waitForIdle()
        } while (System.currentTimeMillis() < end)
    }

    /** A node by its exact text, else its content description, else text containing [label]. */
    private fun node(label: String): SemanticsNodeInteraction {
        // Matchers are tried in priority order and the first node of the first matcher with any
        // hit wins. For "Save", a node reading exactly "Save" beats one reading "Save as", which
        // is found only if no exact text or description matches. The unmerged tree lets text
        // inside merged buttons be found.
        for (matcher in listOf(hasText(label), hasContentDescription(label), hasText(label, substring = true))) {
            val found = compose.onAllNodes(matcher, useUnmergedTree = true)
            if (found.fetchSemanticsNodes().isNotEmpty()) return found.onFirst()
        }
        error("nothing on screen reads \"$label\"")
    }

    /** `type TEXT` types into the first field; `type LABEL => TEXT` into the field showing LABEL. */
    private fun typeInto(line: String) {
        // `type LABEL =>` (nothing after the arrow) empties the field.
        val arg = if (line.endsWith(" =>")) "$line " else line
        // Splits at the first " => "; without the arrow the label is null and the whole argument
        // is the text. "Title => Rain" gives label "Title" and text "Rain"; "Title =>" was padded
        // to "Title => ", giving empty text.
        val (label, text) = if (" => " in arg) arg.substringBefore(" => ") to arg.substringAfter(" => ") else null to arg
        // With a label, the target is the first editable node whose text contains it; without one,
        // it is the first editable node on screen.
        val fields = if (label == null) compose.onAllNodes(hasSetTextAction())
        else compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))
        val field = fields.onFirst()
        // Without a label the text is appended to whatever the field holds; with a label it
        // replaces the field's whole content.
        if (label == null) field.performTextInput(text) else field.performTextReplacement(text)
    }

    /**
     * Answers the picker the app started last with paths on this machine (several separated by
     * " | "), through the local documents provider; null cancels it.
     */
    private fun answerPicker(arg: String?) {
        val activity = compose.activity
        // Takes the pending start-for-result intent that ShadowActivity recorded and fails if
        // there is none.
        val started = shadowOf(activity).nextStartedActivityForResult ?: error("no picker is open")
        val request = started.intent
        // The answer depends on the request's action: a tree request gets a directory URI. A
        // create request gets the URI of the file, which is first created empty, with its parent
        // directories, and overwrites any existing content. Any other request is treated as
        // opening one or more existing documents.
        val result = when {
            arg == null -> null
            request.action == Intent.ACTION_OPEN_DOCUMENT_TREE -> Intent().setData(LocalDocumentsProvider.treeUri(File(arg)))
            request.action == Intent.ACTION_CREATE_DOCUMENT -> {
                val target = File(arg).apply { parentFile?.mkdirs(); writeBytes(ByteArray(0)) }
                Intent().setData(LocalDocumentsProvider.documentUri(target))
            }
            else -> {
                // Paths are split on " | "; the first URI is always the data, and when the request
                // allowed several, all URIs go into the ClipData too, the first included. "a.mp3 |
                // b.mp3" gives data a and clip items a, b.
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
            // The result is delivered on the UI thread; a null result is reported as
            // RESULT_CANCELED with no data.
            shadowOf(activity).receiveResult(request, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }
        if (arg != null) println("  picked $arg")
    }

    private fun screenshot(name: String) {
        // Absolute names are used as given; relative ones go under outDir, which must already
        // exist.
        val file = File(name).let { if (it.isAbsolute) it else File(outDir, name) }
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            // The bitmap takes the decor view's current size, and the PNG is lossless, so the
            // quality argument has no effect.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("  saved ${file.path}")
    }

    /**
     * Read afresh on each use from the application, which must be a DramApplication.
     */
    private val container get() = (compose.activity.application as DramApplication).container

    /** Runs [block] on a controller of the playback service, connected for the while. */
    private fun <T> withController(block: (MediaController) -> T): T {
        val context = compose.activity
        // Each call connects a new controller to PlaybackService. The connection completes on the
        // main looper, so awaitOnMain keeps settling until the future is done.
        val future = MediaController.Builder(context, SessionToken(context, ComponentName(context, PlaybackService::class.java))).buildAsync()
        val controller = awaitOnMain { future.takeIf { it.isDone }?.get() }
        // The block runs on the UI thread, and the controller is released in finally even if the
        // block throws.
        return try { compose.runOnUiThread<T> { block(controller) } } finally { compose.runOnUiThread { controller.release() } }
    }

    /**
     * Polls value on the UI thread, settling about 25 ms between tries, until it returns non-null
     * or 10 seconds pass. Its failure message always names the playback service.
     */
    private fun <T> awaitOnMain(timeoutMs: Long = 10_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            compose.runOnUiThread<T?> { value() }?.let { return it }
            settle(25)
        }
        error("the playback service did not answer")
    }

    /** `player` prints what the playback service is doing and the plays recorded in the stats. */
    private fun printPlayer() {
        val state = withController { c ->
            val repeat = listOf("off", "one", "all")[c.repeatMode]
            "track ${c.currentMediaItem?.mediaMetadata?.title} (${c.currentMediaItemIndex + 1}/${c.mediaItemCount}), " +
                "position ${c.currentPosition} ms, playing ${c.isPlaying}, playWhenReady ${c.playWhenReady}, repeat $repeat"
        }
        // Plays are the sum of playCountIncrement over every stats record; saved progress lists
        // only tracks whose progress is above zero. Both queries block the calling thread.
        val plays = runBlocking { container.db.statsDao().getAllRecords() }.sumOf { it.playCountIncrement }
        val saved = runBlocking { container.db.dramaDao().getAllTracks() }.filter { it.progressMillis > 0 }.joinToString { "${it.title} ${it.progressMillis} ms" }
        println("  $state; plays recorded $plays; saved progress: ${saved.ifEmpty { "none" }}")
    }

    /** `overlay` prints the desktop-lyrics window's texts; `overlay LABEL` taps its button, control or text. */
    private fun overlay(label: String) {
        compose.runOnUiThread {
            // Overlay windows are every view the shadowed window manager holds except the
            // activity's own decor view.
            val windows = Shadow.extract<ShadowWindowManagerImpl>(compose.activity.windowManager).views.filter { it !== compose.activity.window.decorView }
            if (label.isNotEmpty()) {
                val found = ArrayList<View>()
                // Collects views whose text or content description contains the label (Android
                // matches this case-insensitively), then uses the first one shown; no visible
                // match throws.
                windows.forEach { it.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION or View.FIND_VIEWS_WITH_TEXT) }
                // A tap on the text lands on the window itself.
                val view = found.first { it.isShown }
                (if (view.isClickable) view else view.rootView).performClick()
                return@runOnUiThread
            }
            // Without a label, each visible TextView with non-blank text is printed depth-first,
            // with its line breaks shown as " / ".
            println(if (windows.isEmpty()) "  no overlay window" else "  overlay window:")
            fun walk(view: View) {
                if (view is TextView && view.isShown && view.text.isNotBlank()) println("    ${view.text.toString().replace("\n", " / ")}")
                if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
            windows.forEach { walk(it) }
        }
    }

    /**
     * Walks every root of the unmerged semantics tree depth-first, collecting plain texts as they
     * are and editable contents in brackets. Blank entries are dropped before printing.
     */
    private fun printTexts() {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.children.forEach { walk(it) }
        }
        // A sheet or dialog open adds a second root.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it) }
        println("texts on screen:")
        texts.filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
