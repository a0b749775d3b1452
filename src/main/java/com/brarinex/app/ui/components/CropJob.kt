package com.brarinex.app.ui.components

import android.net.Uri

/** 内部：一个待处理的裁剪请求。 */
internal data class CropJob(val uri: Uri, val aspectRatio: Float?, val circle: Boolean)
