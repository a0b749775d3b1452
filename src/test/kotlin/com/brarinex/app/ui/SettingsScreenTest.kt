/*
 * Drives the real MainActivity through its settings pages by tapping labels in sequence, then
 * checks that edits reach the stored theme, the library, the works table or written files. A
 * LocalDocumentsProvider is installed before each test so picker results resolve to files in a
 * temp directory, and answer() returns a file's document uri to the picker the screen started
 * last. waitFor polls a suspending check every 20 ms and prints the semantics tree before
 * rethrowing on timeout. The WebDAV tests run against a LocalWebDavServer over a temp directory,
 * or against a local port with nothing listening.
 */
package com.brarinex.app.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.brarinex.app.DramApplication
import com.brarinex.app.MainActivity
import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.data.db.FavoriteEntity
import com.brarinex.app.data.db.NoteEntity
import com.brarinex.app.stubs.LocalDocumentsProvider
import com.brarinex.app.stubs.LocalWebDavServer
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h820dp")
class SettingsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val container get() = (compose.activity.application as DramApplication).container
    /**
     * Created per test instance; picked and exported files live here.
     */
    private val dir = Files.createTempDirectory("settings").toFile()

    @Before
    fun provider() = LocalDocumentsProvider.install(compose.activity)

    /**
     * For each label in order: wait until it appears, scroll to its first match when it sits in a
     * scrollable container (a failed scroll is ignored), click it and let the UI settle.
     */
    private fun tap(vararg labels: String) = labels.forEach {
        waitForText(it)
        compose.onAllNodes(hasText(it)).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * Targets the editable field whose text contains label, which lets a field be found by its
     * label.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(text)
    private fun waitFor(check: suspend () -> Boolean) = try {
        compose.waitUntil(15_000) { Thread.sleep(20); runBlocking { check() } }
    } catch (e: Throwable) {
        println(compose.onAllNodes(isRoot(), true).printToString())
        throw e
    }
    /**
     * Searches the unmerged tree with substring matching, so text inside merged nodes is found
     * too.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) { Thread.sleep(20); compose.onAllNodes(hasText(text, substring = true), true).fetchSemanticsNodes().isNotEmpty() }
    private fun theme() = runBlocking { container.themeRepository.observeCurrentTheme().first() }

    /** Answers the picker the screen opened last with [file], through the documents provider. */
    private fun answer(file: File) {
        val activity = compose.activity
        val started = shadowOf(activity).nextStartedActivityForResult
        // A create-document answer needs the file to exist, so an empty one is written for the
        // screen to fill.
        if (started.intent.action == Intent.ACTION_CREATE_DOCUMENT) file.writeBytes(ByteArray(0))
        compose.runOnUiThread {
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(LocalDocumentsProvider.documentUri(file)))
        }
    }

    @Test
    fun primaryColourEditReachesTheSavedTheme() {
        tap("设置", "外观与主题", "配色", "主色调")
        type("十六进制", "#FF2196F3")
        tap("确定")
        // Typing the hex value and confirming must store it as the theme's primary colour.
        waitFor { theme().primaryColor == 0xFF2196F3 }
    }

    @Test
    fun navPlacementAndFullscreen() {
        tap("设置", "导航栏")
        // The first toggle on the navigation page must switch on global fullscreen; Left then sets
        // the placement.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        waitFor { theme().globalFullscreen }
        tap("Left")
        waitFor { theme().navPlacement == "Left" }
    }

    @Test
    fun subtitleAndDesktopLyricsEdits() {
        tap("设置", "播放器", "字幕", "全文")
        waitFor { theme().subtitleDisplayMode == "FullText" }
        // Two back presses leave the player and subtitle pages before the playback page is opened.
        back(); back()
        tap("播放与歌词", "桌面歌词 / 后台播放", "竖排")
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        waitFor { theme().desktopLyricsEnabled && theme().desktopLyricsOrientation == "Vertical" }
    }

    @Test
    fun fontImportIsAppliedToTheTheme() {
        // 64 bytes holding 0 to 63; the test asserts only that a font uri is stored and the
        // applied message shows.
        val font = dir.resolve("Test.ttf").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        tap("设置", "外观与主题", "字体", "导入字体文件")
        answer(font)
        waitFor { container.themeRepository.observeAppliedTheme().first().fontUri != null }
        waitForText("已应用自定义字体")
    }

    @Test
    fun backgroundIconAndAWorksPlayerBackgroundAreUploadedThroughTheCropper() {
        val png = File(dir, "bg.png").apply {
            writeBytes(java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="))
        }
        // A separate work gives the per-folder player background a target whose stored uri can be
        // checked.
        val dao = container.dramaRepository.dramaDao
        val workId = runBlocking { dao.upsertWork(DramaWorkEntity(title = "作品B")) }
        // Robolectric's legacy graphics cannot decode the preview, so each takes the original.
        tap("设置", "外观与主题", "背景", "上传背景图"); answer(png); tap("使用原图")
        waitFor { theme().backgroundAssetIds.isNotEmpty() }
        // One back press returns to the theme page for the icon upload; two more reach the
        // settings root for the player page.
        back(); tap("图标", "上传图标图片"); answer(png); tap("使用原图")
        waitFor { container.themeRepository.observeAssets().first().any { it.type == "Icon" } }
        back(); back(); tap("播放器", "播放器背景（按文件夹）", "导入/编辑"); answer(png); tap("使用原图")
        waitFor { dao.getWork(workId)?.playerBackgroundUri != null }
    }

    @Test
    fun themeSaveSwitchExportDeleteImport() {
        // Stores the current theme unchanged before the theme page is opened.
        runBlocking { container.themeRepository.updateCurrentTheme { it } }
        tap("设置", "外观与主题", "主题")
        type("新主题名称", "夜间")
        tap("保存为新主题")
        waitFor { theme().name == "夜间" }
        tap("Glass Minimal")
        waitFor { theme().name == "Glass Minimal" }
        val pack = dir.resolve("theme.zip")
        // The export is answered with theme.zip and re-imported later after 夜间 is deleted, so the
        // name must come back from the package.
        tap("导出主题"); answer(pack)
        waitForText("已导出主题包")
        compose.onNodeWithContentDescription("删除主题 夜间").performClick()
        tap("删除")
        waitFor { container.themeRepository.observeThemes().first().none { it.name == "夜间" } }
        tap("导入主题"); answer(pack)
        waitFor { container.themeRepository.observeThemes().first().any { it.name == "夜间" } }
    }

    /**
     * Only 收藏 and 感想 are checked, so the package must hold favorites and notes but no tags; a
     * merge import and then an overwrite import follow, after which exactly one favorite remains.
     */
    @Test
    fun backupExportsCheckedKindsThenImportsMergeAndOverwrite() {
        val library = container.libraryRepository
        runBlocking {
            library.addFavorite(FavoriteEntity(type = "Work", workId = 1, title = "Drama"))
            library.addNote(NoteEntity(targetType = "Work", targetId = 1, content = "note"))
        }
        tap("设置", "数据与备份", "收藏", "感想")
        val zip = dir.resolve("backup.zip")
        tap("导出"); answer(zip)
        waitForText("已导出数据包")
        val names = ZipInputStream(zip.inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        assertEquals(listOf(true, true, false), listOf("favorites", "notes", "tags").map { "data/$it.json" in names })
        tap("导入"); answer(zip)
        waitForText("已追加导入")
        tap("覆盖", "导入"); answer(zip)
        waitForText("已覆盖导入")
        assertEquals(1, runBlocking { container.db.libraryDao().getFavorites() }.size)
    }

    @Test
    fun webDavTestUploadAndDownload() {
        val root = Files.createTempDirectory("dav").toFile()
        // The server is closed by use when the block ends; the upload must leave a non-empty
        // dram-package.zip in its root.
        LocalWebDavServer(root).use { server ->
            tap("设置", "网盘 WebDAV")
            waitForText("测试连接")
            type("WebDAV 地址", server.url)
            tap("测试连接"); waitForText("WebDAV 连接正常")
            tap("上传到网盘"); waitForText("已同步到 WebDAV：dram-package.zip")
            assert(root.resolve("dram-package.zip").length() > 0)
            tap("从网盘导入"); waitForText("已从网盘导入")
        }
    }

    @Test
    fun unreachableWebDavShowsTheFailure() {
        // The socket is closed at once, so nothing listens on that port and the connection test
        // must report failure.
        val port = ServerSocket(0).use { it.localPort }
        tap("设置", "网盘 WebDAV")
        waitForText("测试连接")
        type("WebDAV 地址", "http://127.0.0.1:$port/dav")
        tap("测试连接")
        waitForText("WebDAV 连接失败")
    }
}
