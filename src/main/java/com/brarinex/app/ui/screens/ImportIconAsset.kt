/*
 * Imports any picked file as an icon asset without setting a MIME type, then tells the user how to
 * assign it.
 */
package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.brarinex.app.data.AppContainer
import com.brarinex.app.model.AssetType

suspend fun importIconAsset(
    container: AppContainer,
    uri: Uri,
    status: MutableState<String>,
) {
    val name = uri.lastPathSegment ?: "图标"
    // The returned asset id is discarded here, so assigning the icon to a slot is done in a
    // separate step.
    container.themeRepository.importAsset(
        type        = AssetType.Icon,
        displayName = name,
        uri         = uri,
        mimeType    = null, // 不限定 MIME 类型
    )
    status.value = "已上传图标（图片 / GIF / 视频首帧），选择槽位后点击图片即可指定"
}
