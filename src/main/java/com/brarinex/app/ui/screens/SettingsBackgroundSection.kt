/*
 * Builds the background part of the appearance settings. It has an upload button, a horizontal row
 * with the theme's own background item first and then one thumbnail per uploaded asset, a delete
 * badge on each uploaded thumbnail, and an opacity slider. Thumbnails come from rememberPreview,
 * which decodes a downsampled bitmap on the IO dispatcher and shows nothing until decoding
 * finishes. Selecting, deleting and changing opacity only call back out: changes go through
 * editor.edit, and deletion through requestDeleteAsset.
 */
package com.brarinex.app.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.brarinex.app.data.db.AssetEntity
import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.components.BgThumb
import com.brarinex.app.ui.components.CropImagePicker
import com.brarinex.app.ui.components.ThemeEditor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A small preview of an image file, decoded off the main thread; null for videos or unreadable files. */
@Composable
private fun rememberPreview(path: String): ImageBitmap? = produceState<ImageBitmap?>(null, path) {
    // produceState starts at null and restarts this block whenever path changes, so a thumbnail
    // stays empty until its own decode completes.
    value = withContext(Dispatchers.IO) {
        // Any exception during either decode becomes null instead of reaching the composition.
        runCatching {
            // The first pass reads only the dimensions, so no pixel memory is allocated.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            var sample = 1
            // Doubles the sample size while both sides would still be at least 160 after halving.
            // For 1000x800: size 2 gives 500x400 and size 4 gives 250x200, but size 8 would give
            // 125x100, so 4 is kept. If the bounds pass failed, outWidth is negative and the size
            // stays 1.
            while (bounds.outWidth / (sample * 2) >= 160 && bounds.outHeight / (sample * 2) >= 160) sample *= 2
            // The second pass decodes the real pixels at the chosen size; a null bitmap stays
            // null.
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
        }.getOrNull()
    }
}.value

/** Upload a background (cropped to the screen), pick one of the uploaded ones or none, and its opacity. */
@Composable
fun BackgroundSection(
    bgPicker: CropImagePicker,
    screenAspect: Float,
    cfg: SerializableThemeConfig,
    editor: ThemeEditor,
    backgrounds: List<AssetEntity>,
    requestDeleteAsset: (AssetEntity) -> Unit,
) {
    // The crop is requested at the screen's width-to-height ratio, and both image and video MIME
    // types are offered.
    Button(onClick = { bgPicker.pick(screenAspect, false, "image/*", "video/*") }) { Text("上传背景图") }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The theme's built-in background choice always comes first, before any uploaded asset.
        item { ThemeBackgroundItem(cfg, editor) }
        // Keying by asset id keeps each thumbnail's produced preview attached to the same asset
        // when the list changes order or size.
        items(backgrounds, key = { it.id }) { asset ->
            Box {
                // The label is the file name without directories, cut to six characters; the item
                // counts as selected if its id is in backgroundAssetIds.
                BgThumb(
                    previewBitmap = rememberPreview(asset.uri),
                    label = File(asset.name).name.take(6),
                    selected = asset.id in cfg.backgroundAssetIds,
                    onSelect = SelectAssetAction(asset, editor),
                )
                // The round close badge sits in the top-right corner over the thumbnail and only
                // requests deletion; confirming is left to the caller.
                Box(
                    Modifier.align(Alignment.TopEnd).padding(2.dp).size(20.dp).clip(CircleShape).background(Color(0xCC000000))
                        .clickable { requestDeleteAsset(asset) },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Default.Close, contentDescription = "删除背景 ${File(asset.name).name}", tint = Color.White, modifier = Modifier.size(14.dp)) }
            }
        }
    }
    // The stored opacity is a fraction; 0.456 shows as 45% because toInt truncates.
    Text("背景图透明度：${(cfg.backgroundOpacity * 100).toInt()}%", style = MaterialTheme.typography.bodyMedium)
    // Slider's default range is 0 to 1, so the stored value is that fraction directly.
    Slider(value = cfg.backgroundOpacity, onValueChange = { v -> editor.edit { it.copy(backgroundOpacity = v) } })
}
