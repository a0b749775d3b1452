package com.brarinex.app.subtitle

import android.media.MediaFormat

/**
 * getInteger throws when the key is absent; this returns the fallback instead.
 */
internal fun MediaFormat.getIntOr(key: String, fallback: Int): Int =
    if (containsKey(key)) getInteger(key) else fallback
