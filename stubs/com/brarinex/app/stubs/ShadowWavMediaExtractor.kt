/*
 * Robolectric shadow (host side, not part of the app): the device's MediaExtractor reads the
 * track's file; Robolectric's only serves samples registered beforehand. This one reads the WAV
 * behind the URI when the app opens it and registers its samples as one raw PCM track, which
 * Robolectric's pass-through MediaCodec then hands back as the decoded audio.
 */
package com.brarinex.app.stubs

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.atomic.AtomicInteger

@Implements(MediaExtractor::class)
class ShadowWavMediaExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("cannot open $uri")
        val wav = WavFile.parse(bytes)
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, wav.sampleRate, wav.channels).apply {
            setInteger(MediaFormat.KEY_PCM_ENCODING, wav.pcmEncoding)
            setLong(MediaFormat.KEY_DURATION, wav.durationUs)
        }
        // A fresh key per opening: registered tracks stay in a static map between openings.
        val key = "wav-${counter.incrementAndGet()}:$uri"
        addTrack(DataSource.toDataSource(key), format, wav.data)
        setDataSource(key)
    }

    private companion object {
        val counter = AtomicInteger()
    }
}
