/*
 * Renders a full-screen image crop editor in Compose. A top bar holds cancel, keep-original,
 * rotate and done actions; a canvas draws the bitmap inside imageRect with the crop frame on top;
 * a bottom strip offers aspect presets or a reset button. All mutable values live in MutableState
 * holders passed in from outside, so the editor reads and writes cropState, dragModeState and
 * canvasSizeState rather than owning that state itself. A touch-down picks a drag mode, each later
 * move feeds its delta to applyDrag, and drawing re-reads cropState to repaint the frame. Cancel
 * and done report out through onCancel and onResult.
 */
package com.brarinex.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

/**
 * Bundles the inputs of one editor render. imageRect is where the bitmap is drawn in canvas
 * pixels, and cropState is a frame passed alongside it to drawing and to applyDrag. A null ratio
 * means free-form cropping, while a non-null ratio replaces the preset chips with a reset button.
 * bmp is read for drawing and for enabling buttons, while rotation goes through bitmapState, so
 * both hold the bitmap.
 */
internal class ImageCropDialogContent(
    private val imageRect: Rect?,
    private val ratio: Float?,
    private val onCancel: () -> Unit,
    private val onResult: (Uri) -> Unit,
    private val sourceUri: Uri,
    private val bitmapState: MutableState<Bitmap?>,
    private val cropState: MutableState<Rect?>,
    private val bmp: Bitmap?,
    private val workingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val loadingState: MutableState<Boolean>,
    private val failedState: MutableState<Boolean>,
    private val canvasSizeState: MutableState<IntSize>,
    private val dragModeState: MutableState<DragMode>,
    private val handlePx: Float,
    private val minPx: Float,
    private val circle: Boolean,
) {

    /**
     * Builds the whole editor from the current state values, so any write to those holders, such
     * as a drag updating cropState, recomposes it.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ── 顶栏 ──
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel is always enabled, even while loading or after a failure.
                IconButton(onClick = onCancel) {
                    Icon(
                        Icons.Filled.Close, contentDescription = "关闭",
                        tint = Color.White,
                    )
                }
                Text(
                    "裁剪图片",
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f).padding(start = 4.dp),
                )

                // Returns the untouched source URI at any time; the failure message below points
                // the user here when no preview can be shown.
                TextButton(
                    onClick = { onResult(sourceUri) },
                ) {
                    Text("使用原图", style = MaterialTheme.typography.labelLarge)
                }

                // Rotation needs a decoded bitmap and is off while loading or after a failure; it
                // receives the crop state as well as the bitmap state.
                IconButton(
                    onClick = { rotateBitmap(bitmapState, cropState) },
                    enabled = !loadingState.value && !failedState.value && bmp != null,
                ) {
                    Icon(
                        Icons.Filled.Refresh, contentDescription = "旋转90°",
                        tint = Color.White,
                    )
                }

                // Done stays disabled while workingState is true, while loading or after a
                // failure, and whenever there is no image area or no frame.
                Button(
                    enabled = !workingState.value && !loadingState.value && !failedState.value &&
                            imageRect != null && cropState.value != null,
                    onClick = {
                        finishCrop(
                            bmp, imageRect, scope, cropState, workingState,
                            context, onResult, sourceUri,
                        )
                    },
                ) {
                    // The label becomes a small spinner while workingState is true.
                    if (workingState.value) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text("完成", style = MaterialTheme.typography.labelLarge)
                    }
                }
            }

            // ── 中部裁剪区 ──
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onSizeChanged { canvasSizeState.value = it },
                contentAlignment = Alignment.TopStart,
            ) {
                // Loading takes precedence over failure, and the canvas appears only once bitmap,
                // image area and frame all exist; otherwise the area stays empty. The size
                // callback on the box publishes its pixel size to canvasSizeState on each change.
                if (loadingState.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.White,
                    )
                } else if (failedState.value) {
                    Text(
                        "无法预览该图片，可点击右上角「使用原图」直接添加。",
                        color = Color.White,
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    )
                } else if (bmp != null && imageRect != null && cropState.value != null) {
                    // Copied into a local so the gesture and draw lambdas capture this non-null
                    // rect; it is also a pointerInput key, so a new image area or ratio restarts
                    // the gesture handler with fresh values.
                    val cropImageRect = imageRect
                    val img = bmp.asImageBitmap()
                    Canvas(
                        modifier = Modifier.fillMaxSize().pointerInput(
                            cropImageRect, ratio,
                        ) {
                            // On press, stores in dragModeState what the touch grabbed, chosen
                            // from the press position, the current frame, the handle size and the
                            // image area; with no frame it leaves the previous mode in place.
                            fun detectDown(pos: Offset) {
                                val cr = cropState.value ?: return
                                dragModeState.value = pickDragMode(
                                    pos,
                                    cr,
                                    handlePx,
                                    cropImageRect
                                )
                            }

                            // Applies one move step to the frame as it is now, not as it was at
                            // press time, so steps add up: moves of (3,0) then (2,0) build on each
                            // other. Writes back only on change, so no-op steps cause no
                            // recomposition.
                            fun dragBy(delta: Offset) {
                                val startCr = cropState.value ?: return
                                val newCr = applyDrag(
                                    start = startCr,
                                    delta = delta,
                                    mode = dragModeState.value,
                                    ratio = ratio,
                                    imageRect = cropImageRect,
                                    minSidePx = minPx,
                                )
                                if (newCr != startCr) cropState.value = newCr
                            }
                            awaitEachGesture {
                                // requireUnconsumed = false accepts a press even if another
                                // handler has already consumed it.
                                val down = awaitFirstDown(requireUnconsumed = false)
                                detectDown(down.position)
                                // 持续拖拽；触点抬起后回到外层等待下一次按下
                                while (true) {
                                    val event = awaitPointerEvent()
                                    // Only the first pointer is followed; an event with no changes
                                    // or a lifted finger ends this gesture, and the outer loop
                                    // waits for the next press.
                                    val change = event.changes.firstOrNull() ?: break
                                    if (!change.pressed) break
                                    // Movement since the previous event, e.g. from (100,40) to
                                    // (104,37) gives (4,-3).
                                    val delta = change.position - change.previousPosition
                                    if (delta != Offset.Zero) {
                                        dragBy(delta)
                                        // Consumed only when it moved, so stationary events stay
                                        // available to other handlers.
                                        change.consume()
                                    }
                                }
                            }
                        }
                    ) {
                        // The Canvas receiver is passed in as the DrawScope; cropState is read
                        // during drawing, so each frame change repaints.
                        drawCropPreview(img, cropImageRect, cropState, handlePx, circle, this)
                    }
                }
            }

            // ── 底部控制条 ──
            if (!loadingState.value && !failedState.value && imageRect != null) {
                // Local copy captured by the chip and reset callbacks. The whole strip is hidden
                // while loading, after a failure or without an image area.
                val rect = imageRect
                // A null ratio means free-form, so preset chips are offered; otherwise the frame
                // is locked and only a reset is given.
                if (ratio == null) {
                    // 自由比例：整图 + 4 个常用比例预设芯片（点击 = 居中重设）。
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Whole-image sets the frame to exactly the image area; each other chip
                        // passes width over height to centeredAspect, e.g. 3:4 gives 0.75. The row
                        // scrolls horizontally so the five chips still fit on narrow screens.
                        AspectChip("整图", { resetFrame(rect, cropState) })
                        AspectChip("1:1", { cropState.value = centeredAspect(rect, 1f) })
                        AspectChip("3:4", { cropState.value = centeredAspect(rect, 3f / 4f) })
                        AspectChip("4:3", { cropState.value = centeredAspect(rect, 4f / 3f) })
                        AspectChip("16:9", { cropState.value = centeredAspect(rect, 16f / 9f) })
                    }
                } else {
                    // 锁定比例态：提示文案 + 重置为此比例。
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Wording depends only on circle; the locked ratio value itself is not
                        // shown.
                        Text(
                            text = if (circle) "裁剪框已按显示形状锁定（圆形）" else "裁剪框已按显示比例锁定",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.White.copy(alpha = 0.8f),
                        )
                        // Reset rebuilds a frame of the locked ratio inside the image area through
                        // applyRatio.
                        TextButton(
                            onClick = { applyRatio(rect, ratio, cropState) },
                        ) {
                            Text("重置", style = MaterialTheme.typography.labelLarge)
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the bitmap scaled into the image area, with offset and size rounded to whole pixels (a
     * left edge of 12.6 lands at 13). It then draws the crop overlay using the full canvas size,
     * the handle size and the circle flag. No overlay is drawn when cropState is null.
     */
    private fun drawCropPreview(
        img: ImageBitmap,
        image: Rect,
        cropState: MutableState<Rect?>,
        handlePx: Float,
        circle: Boolean,
        canvas: DrawScope
    ) {
        // 底图，绘制到图片在画布中的区域
        canvas.drawImage(
            image = img,
            dstOffset = IntOffset(
                image.left.roundToInt(),
                image.top.roundToInt(),
            ),
            dstSize = IntSize(
                image.width.roundToInt(),
                image.height.roundToInt(),
            ),
        )
        // 裁剪框浮层
        cropState.value?.let { cr ->
            canvas.drawCropOverlay(
                cr,
                canvas.size,
                handlePx,
                circle,
            )
        }
    }

    /**
     * Makes the frame equal to the whole image area, in the same canvas pixels as the drawn
     * bitmap.
     */
    private fun resetFrame(rect: Rect, cropState: MutableState<Rect?>) {
        cropState.value = rect
    }

    /**
     * Uses the same centeredAspect call as the preset chips, but with the locked ratio.
     */
    private fun applyRatio(rect: Rect, ratio: Float, cropState: MutableState<Rect?>) {
        cropState.value = centeredAspect(rect, ratio)
    }
}
