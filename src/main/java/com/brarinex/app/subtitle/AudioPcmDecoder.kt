/*
 * Decodes the first audio track of a local media Uri into 16 kHz mono 16-bit little-endian PCM,
 * handing it out chunk by chunk through a callback. decode feeds a MediaExtractor into a
 * MediaCodec decoder. Each output buffer is mixed to mono doubles by toMonoDoubles and readSample,
 * then passed through a LinearResampler that keeps its position across chunks. An output format
 * change replaces the source rate, channel count and encoding and starts a fresh resampler. The
 * codec and extractor are both released before any caught error is rethrown, and onProgress(1f) is
 * reported after every run that does not throw, cancelled ones included.
 */
package com.brarinex.app.subtitle

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 把本地音频/视频解码为 16kHz 单声道 16-bit little-endian PCM。
 */
class AudioPcmDecoder(private val context: Context) {
    /**
     * Target rate of every chunk passed to onPcm; it is also the fallback source rate when the
     * format has no sample rate, which gives the resampler a step of 1.
     */
    val outputSampleRate = 16000

    /**
     * Blocks the caller until the decoder flags end of stream, isCancelled returns true (checked
     * once per loop pass), or an error is thrown; onPcm never receives an empty array.
     */
    fun decode(
        uri: Uri,
        isCancelled: () -> Boolean,
        onProgress: (Float) -> Unit,
        onPcm: (ByteArray) -> Unit,
    ) {
        val extractor = MediaExtractor()
        // Keeps the failure so the extractor can be released first and the error rethrown
        // afterwards.
        var thrown: Throwable? = null
        try {
            extractor.setDataSource(context, uri, null)
            // Takes the first track whose MIME starts with audio/, so a video file's picture track
            // is skipped; with no match, error throws IllegalStateException, which is caught below
            // and rethrown.
            val trackIndex = (0 until extractor.trackCount).firstOrNull { i ->
                extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: error("\u6587\u4ef6\u91cc\u6ca1\u6709\u53ef\u89e3\u7801\u7684\u97f3\u9891\u8f68")
            extractor.selectTrack(trackIndex)
            val inputFormat = extractor.getTrackFormat(trackIndex)
            val mime = inputFormat.getString(MediaFormat.KEY_MIME) ?: error("\u672a\u77e5\u7684\u97f3\u9891\u7f16\u7801")
            // A missing duration leaves 0, which turns off the fractional progress updates below.
            val durationUs = if (inputFormat.containsKey(MediaFormat.KEY_DURATION))
                inputFormat.getLong(MediaFormat.KEY_DURATION) else 0L

            // These are guesses from the container; the decoder's real output format is read at
            // INFO_OUTPUT_FORMAT_CHANGED.
            var srcRate = inputFormat.getIntOr(MediaFormat.KEY_SAMPLE_RATE, outputSampleRate)
            var srcChannels = inputFormat.getIntOr(MediaFormat.KEY_CHANNEL_COUNT, 1)
            var pcmEncoding = inputFormat.getIntOr(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            var resampler = LinearResampler(srcRate, outputSampleRate)

            // Created outside the inner try, so a creation failure goes straight to the outer
            // catch with no codec to stop.
            val codec = MediaCodec.createDecoderByType(mime)

            val info = MediaCodec.BufferInfo()
            var sawInputEos = false
            var sawOutputEos = false
            try {
                codec.configure(inputFormat, null, null, 0)
                codec.start()
                while (!sawOutputEos && !isCancelled()) {
                    if (!sawInputEos) {
                        // Both dequeue timeouts are 10 000 µs (10 ms), so the loop keeps polling
                        // instead of blocking.
                        val inIndex = codec.dequeueInputBuffer(10_000)
                        if (inIndex >= 0) {
                            val inBuf = codec.getInputBuffer(inIndex)
                            // A null input buffer counts as size -1, the same as the extractor
                            // running out of samples.
                            val size = inBuf?.let { extractor.readSampleData(it, 0) } ?: -1
                            if (size < 0) {
                                // An empty buffer flagged END_OF_STREAM tells the decoder no input
                                // follows; after this the loop only drains output.
                                codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                sawInputEos = true
                            } else {
                                // sampleTime is read before advance so the timestamp belongs to
                                // the sample just copied.
                                codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }

                    // Output is drained on every pass, even while input is still being fed; other
                    // negative codes such as try-again-later match no branch and are ignored.
                    val outIndex = codec.dequeueOutputBuffer(info, 10_000)
                    when {
                        outIndex >= 0 -> {
                            if (info.size > 0) {
                                codec.getOutputBuffer(outIndex)?.let { outBuf ->
                                    outBuf.position(info.offset)
                                    outBuf.limit(info.offset + info.size)
                                    val mono = toMonoDoubles(outBuf, srcChannels, pcmEncoding)
                                    val pcm = resampler.resampleToPcm16(mono)
                                    if (pcm.isNotEmpty()) onPcm(pcm)
                                }
                            }
                            // The buffer must go back to the codec even when it held no data, or
                            // the decoder runs out of output buffers.
                            codec.releaseOutputBuffer(outIndex, false)
                            // Progress is presentation time over duration, e.g. 30 000 000 µs of
                            // 120 000 000 µs gives 0.25, clamped to 0..1.
                            if (durationUs > 0) onProgress((info.presentationTimeUs.toFloat() / durationUs).coerceIn(0f, 1f))
                            // The end-of-stream flag can arrive on a buffer that carries data;
                            // that data has already been emitted above.
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) sawOutputEos = true
                        }
                        outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val out = codec.outputFormat
                            srcRate = out.getIntOr(MediaFormat.KEY_SAMPLE_RATE, srcRate)
                            srcChannels = out.getIntOr(MediaFormat.KEY_CHANNEL_COUNT, srcChannels)
                            pcmEncoding = out.getIntOr(MediaFormat.KEY_PCM_ENCODING, pcmEncoding)
                            // The new resampler starts unprimed, so the previous one's position
                            // and last sample are discarded.
                            resampler = LinearResampler(srcRate, outputSampleRate)
                        }
                    }
                }
            } finally {
                // Each call is wrapped separately so a failing stop still lets release run and
                // does not replace the original error.
                runCatching { codec.stop() }
                runCatching { codec.release() }
            }
        } catch (t: Throwable) {
            thrown = t
        }
        // Runs on both the success and the failure path.
        runCatching { extractor.release() }
        thrown?.let { throw it }
        onProgress(1f)
    }

    /** 把解码输出的交错采样混为单声道，样本按 16-bit 量级 */
    private fun toMonoDoubles(buf: ByteBuffer, channels: Int, encoding: Int): DoubleArray {
        // Sets the byte order on the codec's buffer, which affects the short, int and float reads
        // in readSample.
        buf.order(ByteOrder.LITTLE_ENDIAN)
        // Any encoding not listed is read as 16-bit.
        val bytesPerSample = when (encoding) {
            AudioFormat.ENCODING_PCM_8BIT -> 1
            AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
            AudioFormat.ENCODING_PCM_32BIT,
            AudioFormat.ENCODING_PCM_FLOAT -> 4
            else -> 2
        }
        val ch = channels.coerceAtLeast(1)
        // Integer division drops a trailing partial frame; e.g. 4096 bytes of 16-bit stereo give
        // 4096 / (2 * 2) = 1024 frames.
        val frames = buf.remaining() / (bytesPerSample * ch)
        val out = DoubleArray(frames)
        for (f in 0 until frames) {
            var sum = 0.0
            for (c in 0 until ch) {
                sum += readSample(buf, encoding)
            }
            // Averaging rather than summing keeps the mono value inside the 16-bit range.
            out[f] = sum / ch
        }
        return out
    }

    /** 读一个采样点并换算到 16-bit 量级 */
    private fun readSample(buf: ByteBuffer, encoding: Int): Double = when (encoding) {
        // Float samples are scaled by 32767 and clamped, since float PCM can exceed ±1.
        AudioFormat.ENCODING_PCM_FLOAT -> (buf.float * 32767.0).coerceIn(-32768.0, 32767.0)
        // Dividing by 65536 keeps the top 16 bits' scale, e.g. 2 147 483 647 gives about 32768.
        AudioFormat.ENCODING_PCM_32BIT -> buf.int / 65536.0
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> {
            val b0 = buf.get().toInt() and 0xFF
            val b1 = buf.get().toInt() and 0xFF
            val b2 = buf.get().toInt() // 最高字节保留符号
            // b2 is not masked, so raw already carries the sign; bytes 00 00 80 give raw −8 388
            // 608, and dividing by 256 gives −32768.
            val raw = (b2 shl 16) or (b1 shl 8) or b0
            ((raw shl 8) shr 8) / 256.0
        }
        // 8-bit PCM is unsigned around 128, so 0 maps to −32768 and 255 maps to 32512.
        AudioFormat.ENCODING_PCM_8BIT -> ((buf.get().toInt() and 0xFF) - 128) * 256.0
        else -> buf.short.toDouble()
    }
}

/**
 * Returns fallback only when the key is absent.
 */
internal fun MediaFormat.getIntOr(key: String, fallback: Int): Int =
    if (containsKey(key)) getInteger(key) else fallback
