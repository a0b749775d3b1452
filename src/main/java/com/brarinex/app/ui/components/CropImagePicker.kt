/*
 * Stores the requested crop settings through setPending before launching the single or multiple
 * picker. This way, whoever handles the picked Uris can read which aspect ratio and circle mode
 * apply.
 */
package com.brarinex.app.ui.components

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * 图片选择入口：先记录裁剪配置，再启动单选或多选的选择器。
 */
class CropImagePicker(
    private val single: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val multiple: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val setPending: (CropConfig) -> Unit,
) {
    fun pick(aspectRatio: Float?, circle: Boolean, vararg mimeTypes: String) {
        setPending(CropConfig(aspectRatio, circle))
        // The vararg mime types are spread into the array the launcher takes.
        single.launch(arrayOf(*mimeTypes))
    }

    fun pickMultiple(aspectRatio: Float?, circle: Boolean, vararg mimeTypes: String) {
        setPending(CropConfig(aspectRatio, circle))
        multiple.launch(arrayOf(*mimeTypes))
    }
}
