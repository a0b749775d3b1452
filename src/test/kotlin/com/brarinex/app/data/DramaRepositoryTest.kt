/*
 * Robolectric tests for the drama repository's import and matching code, run against a real
 * database inside a fresh AppContainer. Files are written into a temporary folder and passed in as
 * DocumentFile objects or file URIs. The tests cover importing a folder as one work with its
 * tracks, durations, subtitles, cover and attachments; importing audio files one per work or
 * grouped; parsing each subtitle format and charset; and matching subtitles to audio by name, then
 * episode, then position. The database is closed after each test.
 */
package com.brarinex.app.data

import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.test.core.app.ApplicationProvider
import com.brarinex.app.data.repository.byEpisodeOrder
import com.brarinex.app.data.repository.importAudioFiles
import com.brarinex.app.data.repository.importSubtitle
import com.brarinex.app.data.repository.matchSubtitlesToAudio
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DramaRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * JUnit makes a new instance for each test, so each test gets its own container and database.
     */
    private val container = AppContainer(ApplicationProvider.getApplicationContext())
    private val repo = container.dramaRepository

    @After fun close() = container.db.close()

    /** A 16-bit mono PCM WAV of [samples] silent samples. */
    private fun File.wav(samples: Int = 800) = apply {
        parentFile.mkdirs()
        // The buffer holds the 44-byte header plus 2 bytes per sample, little-endian as WAV
        // requires. The default 800 samples give 1600 data bytes and a 1644-byte file.
        writeBytes(ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size counts everything after its own 8-byte header: 36 plus data, so 1636
            // for 800 samples.
            put("RIFF".toByteArray()); putInt(36 + samples * 2); put("WAVEfmt ".toByteArray())
            // The fmt chunk declares PCM format 1, mono, 8000 Hz, byte rate 8000×2=16000, block
            // align 2 and 16 bits. 800 samples therefore last 0.1 s.
            putInt(16); putShort(1); putShort(1); putInt(8000); putInt(16000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(samples * 2)
        }.array())
    }

    private fun File.text(s: String) = apply { parentFile.mkdirs(); writeText(s) }

    @Test fun importsFolderAsWorkWithTracksSubtitlesCoverAndAttachments() = runBlocking {
        val dir = tmp.newFolder("广播剧")
        val ep1 = File(dir, "ep01.wav").wav()
        File(dir, "ep02.wav").wav()
        // The duration of 1500 is registered for ep01 only, and the test expects it on that track.
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(ApplicationProvider.getApplicationContext(), Uri.fromFile(ep1)),
            MediaMetadataRetriever.METADATA_KEY_DURATION, "1500",
        )
        File(dir, "cover.jpg").writeBytes(byteArrayOf(-1, -40, -1, -39))
        File(dir, "notes.pdf").writeBytes(byteArrayOf(1))
        File(dir, "ep01.srt").text("1\n00:00:01,000 --> 00:00:02,500\n你好\n\n2\n00:00:03,000 --> 00:00:04,000\n再见\n")
        // This LRC sits in a subfolder with an episode-style name and is expected on the second
        // track. The [ti:x] tag yields no line, and [00:05.20] becomes 5200 ms.
        File(dir, "sub/第2话.lrc").text("[ti:x]\n[00:05.20]第二集\n")

        // importFolder returns the number of works created: one for the whole folder.
        assertEquals(1, repo.importFolder(DocumentFile.fromFile(dir)))

        val work = repo.observeWorks().first().single()
        assertEquals("广播剧", work.title)
        assertTrue(work.coverUri!!.endsWith("cover.jpg"))
        val tracks = repo.observeTracksForWork(work.id).first()
        // Track titles are the file names without extension, in episode order.
        assertEquals(listOf("ep01", "ep02"), tracks.map { it.title })
        assertEquals(1500L, tracks[0].durationMillis)
        // The map goes from each work id to its first track id.
        assertEquals(mapOf(work.id to tracks[0].id), repo.observeFirstTrackIds().first())
        val first = repo.observeSubtitles(tracks[0].id).first()
        assertEquals(listOf("你好", "再见"), first.map { it.text })
        assertEquals(listOf(1000L, 3000L), first.map { it.startMillis })
        assertEquals(listOf("第二集" to 5200L), repo.observeSubtitles(tracks[1].id).first().map { it.text to it.startMillis })
        // Files that are neither audio nor subtitles become typed attachments. The cover image is
        // kept both as the cover and as an attachment.
        assertEquals(setOf("cover.jpg" to "Image", "notes.pdf" to "Pdf"),
            repo.observeAttachments(work.id).first().map { it.name to it.type }.toSet())
    }

    @Test fun importsAudioFilesOneWorkEachOrGroupedInAFolder() = runBlocking {
        val uris = listOf("a.wav", "b.wav").map { Uri.fromFile(File(tmp.root, it).wav()) }
        // Without a folder name, each file becomes its own work, titled by its file stem.
        assertEquals(2, repo.importAudioFiles(uris))
        assertEquals(listOf("a", "b"), repo.observeWorks().first().map { it.title })

        // With a folder name, the same files form one work whose tracks keep the file order.
        repo.importAudioFiles(uris, "合集")
        val folder = repo.observeWorks().first().single { it.title == "合集" }
        assertEquals(listOf("a", "b"), repo.observeTracksForWork(folder.id).first().map { it.title })
    }

    @Test fun importsSubtitlesOfEveryFormatAndCharset() = runBlocking {
        repo.importAudioFiles(listOf(Uri.fromFile(File(tmp.root, "t.wav").wav())))
        val trackId = repo.observeFirstTrackIds().first().values.single()
        // Each call writes a file, imports it, and returns every line of the track. Since each
        // result holds only the newest lines, an import replaces the track's earlier subtitles.
        suspend fun import(name: String, bytes: ByteArray): List<Pair<String, Long?>> {
            val file = File(tmp.root, name).apply { writeBytes(bytes) }
            repo.importSubtitle(DocumentFile.fromFile(file), trackId)
            return container.db.subtitleDao().getSubtitles(trackId).map { it.text to it.startMillis }
        }
        assertEquals(listOf("一" to 1000L), import("a.srt", "1\n00:00:01,000 --> 00:00:02,000\n一\n".toByteArray()))
        // [01:01.50] is 61 s plus 50 hundredths: 61500 ms.
        assertEquals(listOf("二" to 61500L), import("a.lrc", "[01:01.50]二".toByteArray()))
        assertEquals(listOf("三" to 2000L), import("a.vtt", "WEBVTT\n\n00:02.000 --> 00:03.000\n三\n".toByteArray()))
        val ass = "[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n" +
            "Dialogue: 0,0:00:04.50,0:00:05.00,Default,,0,0,0,,{\\b1}四\\N五\n"
        assertEquals(listOf("四\n五" to 4500L), import("a.ass", ass.toByteArray()))
        // A .txt holding SRT is sniffed by content.
        assertEquals(listOf("六" to 6000L), import("b.txt", "1\n00:00:06,000 --> 00:00:07,000\n六\n".toByteArray()))
        // Text with no timestamps splits on blank lines into lines whose start is null.
        assertEquals(listOf("七" to null, "八" to null), import("c.txt", "七\n\n八\n".toByteArray()))
        // The GB18030 and Shift_JIS bytes must still decode to the original text.
        assertEquals(listOf("中文字幕" to 1000L),
            import("gb.srt", "1\n00:00:01,000 --> 00:00:02,000\n中文字幕\n".toByteArray(charset("GB18030"))))
        assertEquals(listOf("ありがとう、東京" to 3000L), import("sj.lrc", "[00:03.00]ありがとう、東京".toByteArray(charset("Shift_JIS"))))
        // Only the Shift_JIS line remains, since each import replaced the previous lines.
        val line = container.db.subtitleDao().getSubtitles(trackId).single()
        assertNotNull(line.rubyJson)
        // The Japanese line gets ruby data, and its romaji includes "toukyou" for 東京.
        assertTrue(line.romaji!!, line.romaji!!.contains("toukyou"))
    }

    @Test fun matchesSubtitlesByNameThenEpisodeThenPosition() {
        // Empty files are enough, because matching and ordering look only at names.
        fun docs(vararg names: String) = names.map { DocumentFile.fromFile(File(tmp.root, it).apply { createNewFile() }) }
        val audios = docs("a01.wav", "a02.wav", "a03.wav")
        fun match(subs: List<DocumentFile>) =
            matchSubtitlesToAudio(audios, subs).map { (uri, s) -> Uri.parse(uri).lastPathSegment to s.name }.toMap()
        // a02.srt matches by name and 第1话 by episode 1. With three subtitles for three audio
        // files, the leftover x.vtt goes by position to a03.
        assertEquals(mapOf("a01.wav" to "第1话.lrc", "a02.wav" to "a02.srt", "a03.wav" to "x.vtt"),
            match(docs("x.vtt", "a02.srt", "第1话.lrc")))
        // Counts differ: no positional pass, and episode 2 is ambiguous.
        assertEquals(mapOf("a01.wav" to "1.srt"), match(docs("1.srt", "2.srt", "b2.lrc", "y.vtt")))
        // Episode numbers compare numerically, so 2 comes before 10, and a name without a number
        // goes last.
        assertEquals(listOf("ep2.wav", "ep10.wav", "extra.wav"),
            docs("ep10.wav", "extra.wav", "ep2.wav").sortedWith(byEpisodeOrder).map { it.name })
    }
}
