/*
 * Builds the reusable pieces of the work-edit dialog: label lookups for shelf shapes and edit
 * sections, the info form with its cover preview, a clickable hub row, and a tag picker.
 * EditFields and EditHubRow hold no state of their own. They show the values they are given and
 * report each edit or tap through callbacks, so the caller owns every value. WorkTagManagerSection
 * keeps its selection, pending new names and input text locally. It hands them over only when 保存
 * is tapped, through onSave.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.brarinex.app.data.db.TagEntity
import com.brarinex.app.data.repository.AssignedTagChip

/** 书架形状（值为 ShelfView 的存储名）→ 显示名；作品的 shelfShape 为 "" 时跟随书架视图。 */
internal val SHELF_SHAPES: List<Pair<String, String>> = listOf(
    "Square" to "方形",
    "Circle" to "圆形",
    "Rectangle" to "长方形",
)

/**
 * Searches the three pairs in order and returns the display name of the first key that matches
 * exactly; any key not in the list falls back to 跟随书架, e.g. "Circle" gives 圆形 and "Oval" gives
 * 跟随书架.
 */
internal fun shapeLabel(key: String): String = SHELF_SHAPES.firstOrNull { it.first == key }?.second ?: "跟随书架"

/**
 * The when has no else branch, so it must cover every EditSection value; adding a section fails to
 * compile until it is given a title here.
 */
internal fun sectionTitle(section: EditSection): String = when (section) {
    EditSection.Hub -> "编辑作品"
    EditSection.Info -> "作品信息"
    EditSection.Favorite -> "收藏"
    EditSection.Category -> "分类"
    EditSection.Shape -> "书架形状"
    EditSection.Tag -> "管理标签"
    EditSection.Note -> "写感想"
    EditSection.Delete -> "删除作品"
}

/** 作品（或音轨）的信息字段与封面。 */
@Composable
internal fun EditFields(
    title: String,
    onTitleChange: (String) -> Unit,
    titleLabel: String,
    cv: String,
    onCvChange: (String) -> Unit,
    circle: String,
    onCircleChange: (String) -> Unit,
    description: String,
    onDescriptionChange: (String) -> Unit,
    link: String,
    onLinkChange: (String) -> Unit,
    coverUri: String?,
    onPickCover: () -> Unit,
    onClearCover: () -> Unit,
) {
    // The fields are fully controlled: each one displays the value passed in and sends every edit
    // to its callback, so typing shows nothing unless the caller writes the new value back. Only
    // the title's label is supplied by the caller; the other labels are fixed.
    OutlinedTextField(title, onTitleChange, label = { Text(titleLabel) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(cv, onCvChange, label = { Text("CV") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(circle, onCircleChange, label = { Text("社团") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    // The description is the only multi-line field: it starts three lines tall and can grow.
    OutlinedTextField(description, onDescriptionChange, label = { Text("简介") }, minLines = 3, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(link, onLinkChange, label = { Text("链接") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // With no cover, only the pick button is shown; a cover URI adds a 64 dp cropped, rounded
        // preview before the buttons and a clear button after them.
        if (coverUri != null) {
            AsyncImage(
                model = coverUri,
                contentDescription = "封面",
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)),
            )
        }
        OutlinedButton(onClick = onPickCover) { Text("选择封面") }
        if (coverUri != null) OutlinedButton(onClick = onClearCover) { Text("清除封面") }
    }
}

/** 编辑首页的一行：图标、标题、说明；危险操作用错误色。 */
@Composable
internal fun EditHubRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit, isDanger: Boolean = false) {
    // The danger color tints the icon and title only; the subtitle always uses onSurfaceVariant.
    val color = if (isDanger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(12.dp),
    ) {
        Icon(icon, contentDescription = null, tint = color)
        Column {
            Text(title, color = color, fontWeight = FontWeight.SemiBold)
            // An empty subtitle omits the second line entirely rather than leaving a blank gap.
            if (subtitle.isNotEmpty()) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * 选择已有标签、新建标签。onSave 收到最终选中的标签 id 与要新建的名字；已有同名标签时直接选中它。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun WorkTagManagerSection(
    allTags: List<TagEntity>,
    assigned: List<AssignedTagChip>,
    onSave: (Set<Long>, Set<String>) -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on assigned (compared by equals): when the caller passes a different assignment, the
    // selection resets to its tag ids and unsaved toggles are lost, while newNames and input keep
    // their values.
    var selected by remember(assigned) { mutableStateOf(assigned.map { it.tagId }.toSet()) }
    var newNames by remember { mutableStateOf(emptySet<String>()) }
    var input by remember { mutableStateOf("") }
    // The hint shows only while there are no existing tags and nothing is pending.
    if (allTags.isEmpty() && newNames.isEmpty()) {
        Text("还没有标签，在下面新建一个。", style = MaterialTheme.typography.bodyMedium)
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        allTags.forEach { tag ->
            val on = tag.id in selected
            // Each tap adds or removes this tag's id from the selection; the recomposition that
            // follows recomputes on, so repeated taps alternate.
            FilterChip(selected = on, onClick = { selected = if (on) selected - tag.id else selected + tag.id }, label = { Text(tag.name) })
        }
        // A new name stays pending until save; tapping it drops it again.
        newNames.forEach { name ->
            FilterChip(selected = true, onClick = { newNames = newNames - name }, label = { Text("$name（新）") })
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(input, { input = it }, label = { Text("新标签") }, singleLine = true, modifier = Modifier.weight(1f))
        // The input is trimmed and compared case-sensitively with existing names. An exact match
        // selects that tag instead of creating a duplicate, e.g. " Rain " with a tag "Rain"
        // selects its id. A blank input adds nothing. A repeated new name collapses in the set.
        // The field is cleared in every case.
        OutlinedButton(onClick = {
            val name = input.trim()
            val existing = allTags.firstOrNull { it.name == name }
            if (existing != null) selected = selected + existing.id else if (name.isNotEmpty()) newNames = newNames + name
            input = ""
        }) { Text("添加") }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) { Text("取消") }
        // onSave receives the complete selection, so previously assigned tags that were deselected
        // are simply absent from the id set; cancel discards everything.
        Button(onClick = { onSave(selected, newNames) }, modifier = Modifier.weight(1f)) { Text("保存") }
    }
}
