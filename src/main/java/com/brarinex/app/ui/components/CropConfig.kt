package com.brarinex.app.ui.components

/**
 * 选择图片后使用的裁剪配置。
 *
 * @param aspectRatio 宽/高比，可为 null。
 * @param circle 为 true 时按圆形裁剪。
 */
data class CropConfig(
    val aspectRatio: Float? = null,
    val circle: Boolean = false,
)
