/*
 * Tests WebDAV backup against a local WebDAV server that serves a temporary directory, covering
 * saved settings, the connection test, upload and download, and the failure when nothing is
 * listening. The repository reads settings from its stored flow, so tests save first and then read
 * them back.
 */
package com.brarinex.app.data

import androidx.test.core.app.ApplicationProvider
import com.brarinex.app.data.db.FavoriteEntity
import com.brarinex.app.data.repository.WebDavSettings
import com.brarinex.app.stubs.LocalWebDavServer
import java.net.ConnectException
import java.net.ServerSocket
import java.nio.file.Files
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebDavRepositoryTest {
    private val app = AppContainer(ApplicationProvider.getApplicationContext())

    @After
    fun close() = app.db.close()

    @Test
    fun savedSettingsTestUploadAndDownloadAgainstServer() = runBlocking {
        val root = Files.createTempDirectory("dav").toFile().apply { resolve("backup").mkdir() }
        LocalWebDavServer(root).use { server ->
            app.webDavRepository.save(WebDavSettings(url = server.url + "backup", fileName = " dram.zip "))
            val settings = app.webDavRepository.settings.first()
            assertEquals("dram.zip", settings.fileName)
            // The connection test must succeed against the running server before upload.
            app.webDavRepository.test(settings)

            app.libraryRepository.addFavorite(FavoriteEntity(type = "Work", workId = 3, title = "Drama"))
            app.webDavRepository.upload(settings)
            // The uploaded file is read straight from the server's directory, and its zip entry
            // names are collected.
            val names = ZipInputStream(root.resolve("backup/dram.zip").inputStream()).use { zip ->
                generateSequence { zip.nextEntry?.name }.toList()
            }
            assertTrue("data/favorites.json" in names)

            app.libraryRepository.addFavorite(FavoriteEntity(type = "Work", workId = 4, title = "Later"))
            // Download restores the uploaded backup, so the favorite added after the upload
            // disappears and only "Drama" remains.
            val result = app.webDavRepository.download(settings)
            assertEquals(1, result.favorites)
            assertEquals(listOf("Drama"), app.db.libraryDao().getFavorites().map { it.title })
        }
    }

    @Test
    fun unreachableServerFailsWithConnectException() {
        // Binding to port 0 gets a free loopback port, and closing the socket at once leaves
        // nothing listening there, so the connection test fails with ConnectException.
        val port = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        val settings = WebDavSettings(url = "http://127.0.0.1:$port/dav")
        assertThrows(ConnectException::class.java) { runBlocking { app.webDavRepository.test(settings) } }
    }
}
