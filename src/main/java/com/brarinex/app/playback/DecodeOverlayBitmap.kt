package com.brarinex.app.playback

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Decodes the file at half width and height; a thrown exception yields null instead.
 */
internal suspend fun decodeOverlayBitmap(path: String): Bitmap? = runCatching {
    BitmapFactory.decodeFile(
        path,
        BitmapFactory.Options().apply {
            inSampleSize = 2
        }
    )
}.getOrNull()
