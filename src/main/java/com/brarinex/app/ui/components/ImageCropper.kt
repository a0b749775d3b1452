package com.brarinex.app.ui.components

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * [onResult] is called with the URI:
 *   - the cropped file URI when the user accepted a crop
 *   - the original URI for GIFs and videos, which are not cropped
 *   - the original URI when the cropped file could not be written
 *
 * Multiple selection queues every selected image and crops them sequentially.
 */
@Composable
fun rememberCropPicker(onResult: (Uri) -> Unit): CropImagePicker {
    val context = androidx.compose.ui.platform.LocalContext.current
    val queue = remember { mutableStateListOf<CropJob>() }
    var pending by remember { mutableStateOf(CropConfig()) }

    fun enqueue(uris: List<Uri>) {
        // Config is read once, so every URI from one pick gets the same ratio and shape.
        val cfg = pending
        uris.forEach { uri ->
            if (isAnimatedOrVideo(context, uri)) {
                onResult(uri)
            } else {
                queue.add(CropJob(uri, cfg.aspectRatio, cfg.circle))
            }
        }
    }

    val single = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) enqueue(listOf(uri)) }

    val multi = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> enqueue(uris) }

    // Render the crop dialog for the job at the front of the queue.
    val current = queue.firstOrNull()
    // Only the front job is shown. Removing it on cancel or result brings up the next one; a save
    // that ends after its job was cancelled finds the job gone and delivers nothing.
    if (current != null) {
        ImageCropDialog(
            sourceUri = current.uri,
            aspectRatio = current.aspectRatio,
            circle = current.circle,
            onCancel = {
                queue.remove(current)
            },
            onResult = {
                if (queue.remove(current)) onResult(it)
            },
        )
    }

    // Keyed on the launchers so the picker object stays stable across recompositions.
    return remember(single, multi) {
        CropImagePicker(single, multi) { pending = it }
    }
}

/**
 * Crop dialog. [aspectRatio] locks the crop frame to width/height (e.g. 1f for a
 * square, 3f/2f for 3:2); null means free-form within the image bounds.
 *
 * Gestures:
 *   - drag a corner handle to resize; in fixed-ratio mode the opposite corner
 *     stays put and the ratio is preserved
 *   - drag inside the frame to move it
 *   - rotate button rotates the source bitmap 90° CW
 *   - 完成 crops the source to the frame, saves a PNG to cacheDir, and returns
 *     that file URI (or [sourceUri] if saving fails); 使用原图 returns [sourceUri]
 */
@Composable
fun ImageCropDialog(
    sourceUri: Uri,
    aspectRatio: Float? = null,
    circle: Boolean = false,
    onResult: (Uri) -> Unit,
    onCancel: () -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val density = androidx.compose.ui.platform.LocalDensity.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Keyed on sourceUri so each queued job starts with fresh state. canvasSize persists because
    // the layout area stays the same.
    val bitmapState = remember(sourceUri) { mutableStateOf<android.graphics.Bitmap?>(null) }
    val loadingState = remember(sourceUri) { mutableStateOf(true) }
    val failedState = remember(sourceUri) { mutableStateOf(false) }
    val workingState = remember(sourceUri) { mutableStateOf(false) }
    val cropState = remember(sourceUri) { mutableStateOf<Rect?>(null) }
    val dragModeState = remember(sourceUri) { mutableStateOf(DragMode.None) }
    val canvasSizeState = remember { mutableStateOf(IntSize.Zero) }
    var bitmap by bitmapState
    var loading by loadingState
    var decodeFailed by failedState
    var cropRect by cropState
    val canvasSize by canvasSizeState

    LaunchedEffect(sourceUri) {
        loading = true
        decodeFailed = false
        val bmp = decodeForCrop(context, sourceUri)
        if (bmp == null) decodeFailed = true else bitmap = bmp
        loading = false
    }

    val bmp = bitmap
    // Stays null until the box is measured and the bitmap decoded, and nothing that needs it runs
    // before then.
    val imageRect = remember(bmp, canvasSize) {
        if (bmp == null || canvasSize.width <= 0 || canvasSize.height <= 0) null
        else fitRect(canvasSize, bmp.width, bmp.height)
    }

    // A circle crop is a square inside a round mask, so force 1:1.
    val fixedAspect = aspectRatio ?: if (circle) 1f else null

    // Keyed on the bitmap too, so a rotation that leaves the frame unchanged still resets the crop.
    LaunchedEffect(imageRect, fixedAspect, bmp) {
        // A fixed ratio starts as the largest centred rect of that ratio, and free-form starts as
        // the whole image.
        if (imageRect != null) {
            cropRect = if (fixedAspect != null) centeredAspect(imageRect, fixedAspect)
            else imageRect
        }
    }

    val handleSize = with(density) { 22.dp.toPx() }
    val minSize = with(density) { 48.dp.toPx() }

    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
            ImageCropDialogContent(
                imageRect, fixedAspect, onCancel, onResult, sourceUri, bitmapState, cropState, bmp,
                workingState, scope, context, loadingState, failedState, canvasSizeState, dragModeState,
                handleSize, minSize, circle,
            )()
        }
    }
}

/** Rotates the bitmap 90° clockwise; clearing the crop disables 完成 until the frame is rebuilt. */
internal fun rotateBitmap(bitmapState: MutableState<android.graphics.Bitmap?>, cropState: MutableState<Rect?>) {
    val src = bitmapState.value ?: return
    val matrix = android.graphics.Matrix().apply { postRotate(90f) }
    // The output of a 90° rotation has width and height swapped.
    bitmapState.value = android.graphics.Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
    cropState.value = null
}

/** Crops to a file and hands back its URI; a failed save still completes with the source URI. */
internal fun finishCrop(
    bmp: android.graphics.Bitmap?,
    imageRect: Rect?,
    scope: CoroutineScope,
    cropState: MutableState<Rect?>,
    workingState: MutableState<Boolean>,
    context: android.content.Context,
    onResult: (Uri) -> Unit,
    sourceUri: Uri,
) {
    val c = cropState.value ?: return
    val b = bmp ?: return
    val frame = imageRect ?: return
    // Blocks a second tap while a save is in flight.
    if (workingState.value) return
    workingState.value = true
    scope.launch {
        val out = cropToFile(context, b, c, frame)
        workingState.value = false
        onResult(out ?: sourceUri)
    }
}

/** The drag mode for a press at [pos]: a corner handle, inside the frame (move), or nothing. */
internal fun pickDragMode(pos: Offset, crop: Rect, handlePx: Float, imageRect: Rect): DragMode =
    hitTest(pos, crop, handlePx)

/** One drag step: ratio-locked corners when [ratio] is set, free-form otherwise. */
internal fun applyDrag(start: Rect, delta: Offset, mode: DragMode, ratio: Float?, imageRect: Rect, minSidePx: Float): Rect =
    if (ratio != null) applyDragFixed(mode, start, delta, imageRect, minSidePx, ratio)
    else applyDragFree(mode, start, delta, imageRect, minSidePx)

@Composable
internal fun AspectChip(label: String, onClick: () -> Unit) {
    androidx.compose.material3.OutlinedButton(onClick = onClick,
        border = androidx.compose.foundation.BorderStroke(1.dp, Color.White.copy(alpha = 0.55f))) {
        Text(label, color = Color.White)
    }
}

/** Letterbox-fit the bitmap inside the canvas (contain, no crop). */
private fun fitRect(canvas: IntSize, bmpW: Int, bmpH: Int): Rect {
    val cw = canvas.width.toFloat()
    val ch = canvas.height.toFloat()
    // The smaller scale makes both sides fit. A 2048×1536 bitmap in a 1080×1920 canvas gets scale
    // about 0.527, giving 1080×810 at top 555.
    val scale = min(cw / bmpW, ch / bmpH)
    val w = bmpW * scale
    val h = bmpH * scale
    val left = (cw - w) / 2f
    val top = (ch - h) / 2f
    return Rect(left, top, left + w, top + h)
}

/** A centered crop rect of the given [aspect] ratio that fits within [image]. */
internal fun centeredAspect(image: Rect, aspect: Float): Rect {
    // Starts at full width. If that is too tall, it falls back to full height. For a 1000×600
    // image at aspect 1, h 1000 exceeds 600, so the rect is 600×600.
    var w = image.width
    var h = w / aspect
    if (h > image.height) {
        h = image.height
        w = h * aspect
    }
    val cx = image.center.x
    val cy = image.center.y
    return Rect(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
}

/**
 * The hit radius is the full handle size, twice the radius of the drawn dot.
 */
private fun hitTestNear(pos: Offset, handle: Float, x: Float, y: Float): Boolean =
    (pos - Offset(x, y)).getDistance() <= handle

/**
 * Corners are tested before Move, so a press near a corner resizes even though it is also inside
 * the rect. When handles overlap on a small rect, the earlier corner wins.
 */
private fun hitTest(pos: Offset, crop: Rect, handle: Float): DragMode = when {
    hitTestNear(pos, handle, crop.left, crop.top) -> DragMode.TopLeft
    hitTestNear(pos, handle, crop.right, crop.top) -> DragMode.TopRight
    hitTestNear(pos, handle, crop.left, crop.bottom) -> DragMode.BottomLeft
    hitTestNear(pos, handle, crop.right, crop.bottom) -> DragMode.BottomRight
    crop.contains(pos) -> DragMode.Move
    else -> DragMode.None
}

private fun applyDragFree(mode: DragMode, crop: Rect, drag: Offset, image: Rect, minPx: Float): Rect {
    // Capping the minimum at the image size keeps the clamp ranges valid on very small images.
    val w = min(minPx, image.width) // never demand a min size larger than the image
    val h = min(minPx, image.height)
    return when (mode) {
        DragMode.None -> crop
        DragMode.Move -> {
            // Move keeps the size and clamps the origin. This relies on the crop being no larger
            // than the image, otherwise coerceIn throws on an inverted range.
            val nl = (crop.left + drag.x).coerceIn(image.left, image.right - crop.width)
            val nt = (crop.top + drag.y).coerceIn(image.top, image.bottom - crop.height)
            Rect(nl, nt, nl + crop.width, nt + crop.height)
        }
        DragMode.TopLeft -> {
            // A corner drag moves only its two edges. Each stays inside the image and at least the
            // minimum size away from the opposite edge.
            val nl = (crop.left + drag.x).coerceIn(image.left, crop.right - w)
            val nt = (crop.top + drag.y).coerceIn(image.top, crop.bottom - h)
            Rect(nl, nt, crop.right, crop.bottom)
        }
        DragMode.TopRight -> {
            val nr = (crop.right + drag.x).coerceIn(crop.left + w, image.right)
            val nt = (crop.top + drag.y).coerceIn(image.top, crop.bottom - h)
            Rect(crop.left, nt, nr, crop.bottom)
        }
        DragMode.BottomLeft -> {
            val nl = (crop.left + drag.x).coerceIn(image.left, crop.right - w)
            val nb = (crop.bottom + drag.y).coerceIn(crop.top + h, image.bottom)
            Rect(nl, crop.top, crop.right, nb)
        }
        DragMode.BottomRight -> {
            val nr = (crop.right + drag.x).coerceIn(crop.left + w, image.right)
            val nb = (crop.bottom + drag.y).coerceIn(crop.top + h, image.bottom)
            Rect(crop.left, crop.top, nr, nb)
        }
    }
}

private fun moveRect(crop: Rect, drag: Offset, image: Rect): Rect {
    val nl = (crop.left + drag.x).coerceIn(image.left, image.right - crop.width)
    val nt = (crop.top + drag.y).coerceIn(image.top, image.bottom - crop.height)
    return Rect(nl, nt, nl + crop.width, nt + crop.height)
}

/**
 * Resize a corner drag while holding width:height at [ratio]. The opposite corner
 * is the fixed anchor. Width follows the horizontal drag and is clamped so the
 * rect stays inside the image and above [minPx].
 */
private fun applyDragFixed(
    mode: DragMode,
    crop: Rect,
    drag: Offset,
    image: Rect,
    minPx: Float,
    ratio: Float,
): Rect {
    // Move keeps its size, so it needs no ratio handling.
    if (mode == DragMode.None) return crop
    if (mode == DragMode.Move) return moveRect(crop, drag, image)

    // Anchor is the corner diagonally opposite the one being dragged.
    val anchor = when (mode) {
        DragMode.TopLeft -> Offset(crop.right, crop.bottom)
        DragMode.TopRight -> Offset(crop.left, crop.bottom)
        DragMode.BottomLeft -> Offset(crop.right, crop.top)
        DragMode.BottomRight -> Offset(crop.left, crop.top)
        else -> return crop
    }
    // The dragged corner's x after the move, measured against the anchor below.
    val movingEdgeX = when (mode) {
        DragMode.TopLeft, DragMode.BottomLeft -> crop.left + drag.x
        else -> crop.right + drag.x
    }
    // The minimum is capped so its height also fits the image, and the frame can always be moved.
    val minW = minOf(minPx, image.width, image.height * ratio)
    // Longest width that fits horizontally AND whose height fits vertically.
    val maxWByX = when {
        mode == DragMode.TopLeft || mode == DragMode.BottomLeft -> anchor.x - image.left
        else -> image.right - anchor.x
    }
    val maxWByY = when {
        mode == DragMode.TopLeft || mode == DragMode.TopRight -> (anchor.y - image.top) * ratio
        else -> (image.bottom - anchor.y) * ratio
    }
    // Taking the max with minW keeps the coerceIn range from inverting when the room beyond the
    // anchor is under the minimum. In that case the rect can extend past the image.
    val maxW = kotlin.math.max(minW, min(maxWByX, maxWByY))
    // Width is the distance from the anchor, so dragging past the anchor never flips the rect.
    // With anchor.x 500 and the left edge dragged to 550, w is 50, then raised to minW.
    val w = kotlin.math.abs(movingEdgeX - anchor.x).coerceIn(minW, maxW)
    // Height is derived from width so the ratio holds exactly.
    val h = w / ratio

    val newLeft = if (mode == DragMode.TopLeft || mode == DragMode.BottomLeft) anchor.x - w else anchor.x
    val newTop = if (mode == DragMode.TopLeft || mode == DragMode.TopRight) anchor.y - h else anchor.y
    return Rect(newLeft, newTop, newLeft + w, newTop + h)
}

internal fun DrawScope.drawCropOverlay(crop: Rect, canvas: Size, handle: Float, circle: Boolean) {
    val dim = Color.Black.copy(alpha = 0.55f)
    if (circle) {
        val path = Path().apply {
            // With EvenOdd the area covered by both the rect and the oval is unfilled, which cuts
            // a round hole in the dim layer.
            fillType = androidx.compose.ui.graphics.PathFillType.EvenOdd
            addRect(Rect(0f, 0f, canvas.width, canvas.height))
            addOval(crop)
        }
        drawPath(path, dim)
        drawOval(Color.White, crop.topLeft, crop.size, style = Stroke(width = 2.dp.toPx()))
    } else {
        // Dim the area outside the rect as four bars.
        drawRect(dim, Offset(0f, 0f), Size(canvas.width, crop.top))
        drawRect(dim, Offset(0f, crop.bottom), Size(canvas.width, canvas.height - crop.bottom))
        drawRect(dim, Offset(0f, crop.top), Size(crop.left, crop.height))
        drawRect(dim, Offset(crop.right, crop.top), Size(canvas.width - crop.right, crop.height))

        // Rule-of-thirds guides.
        val line = Color.White.copy(alpha = 0.35f)
        for (i in 1..2) {
            val x = crop.left + crop.width * i / 3f
            val y = crop.top + crop.height * i / 3f
            drawLine(line, Offset(x, crop.top), Offset(x, crop.bottom), strokeWidth = 1.dp.toPx())
            drawLine(line, Offset(crop.left, y), Offset(crop.right, y), strokeWidth = 1.dp.toPx())
        }
        drawRect(Color.White, crop.topLeft, crop.size, style = Stroke(width = 2.dp.toPx()))
    }

    // Corner handles for both shapes (on the bounding rect).
    val half = handle * 0.5f
    listOf(
        crop.topLeft, Offset(crop.right, crop.top),
        Offset(crop.left, crop.bottom), Offset(crop.right, crop.bottom),
    ).forEach { c -> drawCircle(Color.White, half, c) }
}

// ────────────────────────────────────────────────────────────────────────────
//  Helpers
// ────────────────────────────────────────────────────────────────────────────

private fun isAnimatedOrVideo(context: android.content.Context, uri: Uri): Boolean {
    // The MIME type is checked first. The display name's extension is only a fallback when the
    // type is missing or not matched.
    val type = context.contentResolver.getType(uri)?.lowercase()
    if (type != null && (type.startsWith("video/") || type == "image/gif")) return true
    val name = displayName(context, uri)?.lowercase() ?: return false
    val ext = name.substringAfterLast('.', "")
    return ext == "gif" || isVideoFileName(name)
}

private fun displayName(context: android.content.Context, uri: Uri): String? {
    // Non-content URIs have no provider to query, so the last path segment stands in for the name.
    if (uri.scheme != "content") return uri.lastPathSegment
    return runCatching {
        context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment
}

private suspend fun decodeForCrop(context: android.content.Context, uri: Uri, maxDim: Int = 2048): android.graphics.Bitmap? =
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        runCatching {
            // The bounds-only pass reads the size without allocating pixels. Each later pass opens
            // a new stream because the earlier one is consumed.
            val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use {
                android.graphics.BitmapFactory.decodeStream(it, null, opts)
            }
            // An undecodable stream leaves outWidth/outHeight non-positive, which ends as null and
            // shows the load error.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return@runCatching null
            var sample = 1
            // Doubles until both sides fit maxDim. A 6000×4000 image with maxDim 2048 tries 2
            // (3000 wide), then 4 (1500×1000), so sample is 4.
            while (opts.outWidth / sample > maxDim || opts.outHeight / sample > maxDim) sample *= 2
            val sampled = android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
            val decoded = context.contentResolver.openInputStream(uri)?.use {
                android.graphics.BitmapFactory.decodeStream(it, null, sampled)
            } ?: return@runCatching null
            // Honour the rotation in EXIF so the crop frame matches what the user sees.
            val orientation = runCatching {
                context.contentResolver.openInputStream(uri)?.use {
                    android.media.ExifInterface(it)
                        .getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL)
                }
            }.getOrNull() ?: android.media.ExifInterface.ORIENTATION_NORMAL
            decoded.applyExif(orientation)
        }.getOrNull()
    }

private fun android.graphics.Bitmap.applyExif(orientation: Int): android.graphics.Bitmap {
    val m = android.graphics.Matrix()
    when (orientation) {
        android.media.ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
        android.media.ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
        android.media.ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
        android.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
        android.media.ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.postScale(1f, -1f)
        // postScale runs after postRotate here, so swapping these two calls gives a different
        // mirror axis.
        android.media.ExifInterface.ORIENTATION_TRANSPOSE -> { m.postRotate(90f); m.postScale(-1f, 1f) }
        android.media.ExifInterface.ORIENTATION_TRANSVERSE -> { m.postRotate(270f); m.postScale(-1f, 1f) }
        else -> return this
    }
    // If the transform fails, the unrotated bitmap is kept rather than failing the load.
    return runCatching { android.graphics.Bitmap.createBitmap(this, 0, 0, width, height, m, true) }
        .getOrDefault(this)
}

/**
 * Crop the bitmap by mapping the view-space crop rect back to bitmap pixels and
 * encoding the result as a PNG in the app cacheDir. Returns a file Uri or null on error.
 */
private suspend fun cropToFile(
    context: android.content.Context,
    bitmap: android.graphics.Bitmap,
    crop: Rect,
    imageRect: Rect,
): Uri? = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    runCatching {
        // fitRect scales both axes by one factor, so this width ratio also maps y. A 2048 px wide
        // bitmap shown 1024 px wide gives scale 2, so a crop edge 100 px right of imageRect.left
        // maps to bitmap x 200.
        val scale = bitmap.width.toFloat() / imageRect.width
        // Rounding can land a pixel past an edge. These clamps keep left + w and top + h within
        // the bitmap, as createBitmap requires, with at least a 1×1 result.
        val left = ((crop.left - imageRect.left) * scale).roundToInt().coerceIn(0, bitmap.width - 1)
        val top = ((crop.top - imageRect.top) * scale).roundToInt().coerceIn(0, bitmap.height - 1)
        val w = (crop.width * scale).roundToInt().coerceIn(1, bitmap.width - left)
        val h = (crop.height * scale).roundToInt().coerceIn(1, bitmap.height - top)
        val cropped = android.graphics.Bitmap.createBitmap(bitmap, left, top, w, h)
        // The nested directory is created on demand.
        val out = java.io.File(context.cacheDir, "crops")
        out.mkdirs()
        // A random name keeps queued crops from overwriting each other.
        val dst = java.io.File(out, "crop_${java.util.UUID.randomUUID()}.png")
        java.io.FileOutputStream(dst).use { fos ->
            cropped.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fos)
        }
        // createBitmap can return the source bitmap itself when the region covers all of it.
        // Recycling it then would also free the bitmap still drawn on screen.
        if (cropped !== bitmap) cropped.recycle()
        android.net.Uri.fromFile(dst)
    }.getOrNull()
}
