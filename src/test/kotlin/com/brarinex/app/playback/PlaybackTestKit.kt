/*
 * Shared helpers for the playback tests. addWork writes real WAV files and stores a work with its
 * tracks, so the service gets playable file URIs. await pumps the main looper in real time until a
 * condition holds. Tests call addWork before connecting a controller and wrap every wait in await.
 */
package com.brarinex.app.playback

import android.net.Uri
import android.os.Looper
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.data.db.TrackEntity
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** A work of [count] 3 s silent 16-bit WAV tracks ("t1", "t2", ...), stored through the DAO. */
fun addWork(container: AppContainer, dir: File, count: Int): Pair<Long, List<TrackEntity>> = runBlocking {
    val dao = container.db.dramaDao()
    val workId = dao.upsertWork(DramaWorkEntity(title = "作品"))
    // 24,000 samples at 8000 Hz make each track 3 s long.
    workId to (1..count).map { i ->
        val samples = 24_000
        val wav = File(dir, "t$i.wav").apply {
            // ByteBuffer.allocate zero-fills, so every sample after the 44-byte header is silence.
            writeBytes(ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("RIFF".toByteArray()); putInt(36 + samples * 2); put("WAVEfmt ".toByteArray())
                // fmt chunk of 16 bytes: PCM (1), mono (1), 8000 Hz, byte rate 16000 = 8000 × 2,
                // block align 2, 16 bits per sample.
                putInt(16); putShort(1); putShort(1); putInt(8000); putInt(16000); putShort(2); putShort(16)
                put("data".toByteArray()); putInt(samples * 2)
            }.array())
        }
        val track = TrackEntity(workId = workId, title = "t$i", audioUri = Uri.fromFile(wav).toString(), sortOrder = i)
        // Returns the track with the id the DAO assigned, so callers can match stats and progress
        // by id.
        track.copy(id = dao.upsertTrack(track))
    }
}

/** Runs the main looper (where the session and controllers live) until [done], in real time. */
fun await(timeoutMs: Long = 20_000, state: () -> Any? = { null }, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // On timeout, throws with state() in the message to show what the condition was waiting
        // on.
        check(System.currentTimeMillis() < end) { "timed out: ${state()}" }
        // Advances the looper's clock by 10 ms and runs what is due; the sleep then lets work on
        // other threads progress in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
}
