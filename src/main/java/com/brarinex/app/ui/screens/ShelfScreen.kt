/*
 * Shows the shelf: the user's works, filtered by category and sorted by the theme's mode, drawn as
 * a grid, a single-column list or a free layout. ShelfScreen collects the repository flows and
 * keeps selection, filter and dialog state. It passes per-card extras through LocalShelfCardInfo
 * and hands items and callbacks to ShelfWorksBody, which picks ShelfGridBody or ShelfFreeLayout.
 * In the grid, reorderAround swaps items locally while dragging, and mergeOrder folds the filtered
 * order back into the full custom order before it is saved. Imports, merges, deletions and
 * category edits come from dialogs driven by state flags on this screen.
 */
package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.CategoryEntity
import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.data.repository.CountBundle
import com.brarinex.app.data.repository.deleteWorks
import com.brarinex.app.data.repository.reorderWorks
import com.brarinex.app.ui.components.GlassCard
import com.brarinex.app.ui.components.IconSlots
import com.brarinex.app.ui.components.MenuEntry
import com.brarinex.app.ui.components.OverflowMenu
import com.brarinex.app.ui.components.TagPillView
import com.brarinex.app.ui.components.ThemedIcon
import com.brarinex.app.ui.components.glassContainerColor
import java.text.Collator
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 书架（起始页）：作品网格 / 乱序 / 列表，排序、分类筛选、拖动排序、多选合并或删除、导入与分类管理。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ShelfScreen(
    container: AppContainer,
    appliedTheme: AppliedTheme,
    onWorkClick: (Long) -> Unit,
    onNavigateToPlayer: (Long, Long) -> Unit,
    onSearch: () -> Unit,
) {
    // Each flow is wrapped in remember so recomposition does not create a new flow and restart its
    // collection. Until a flow emits, its initial value is used.
    val repository = container.dramaRepository
    val cfg = appliedTheme.config
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val works by remember { repository.observeWorks() }.collectAsState(initial = emptyList())
    val categories by remember { repository.observeCategories() }.collectAsState(initial = emptyList())
    val firstTracks by remember { repository.observeFirstTrackIds() }.collectAsState(initial = emptyMap())
    val tagChips by remember { container.libraryRepository.observeWorkTagChips() }.collectAsState(initial = emptyMap())
    val counts by remember { container.libraryRepository.observeWorkCounts() }.collectAsState(initial = emptyMap())
    val assets by remember { container.themeRepository.observeAssets() }.collectAsState(initial = emptyList())
    // null = 全部，Long.MIN_VALUE = 未分类，其余为分类 id
    val selectedCategory = remember { mutableStateOf<Long?>(null) }
    // The selected work ids, in tap order. A non-empty list switches the grid and free layout into
    // selection mode.
    val selected = remember { mutableStateListOf<Long>() }
    val folderName = remember { mutableStateOf("") }
    var importMenu by remember { mutableStateOf(false) }
    var pendingUris by remember { mutableStateOf<List<Uri>?>(null) }
    var merging by remember { mutableStateOf(false) }
    var managingCategories by remember { mutableStateOf(false) }

    // 被删掉的分类不再作为筛选条件
    LaunchedEffect(categories) {
        val c = selectedCategory.value
        // Long.MIN_VALUE is the "uncategorized" marker rather than a real id, so it is never reset
        // here.
        if (c != null && c != Long.MIN_VALUE && categories.none { it.id == c }) selectedCategory.value = null
    }
    // The folder import runs in the application scope, so it continues after this screen leaves
    // composition. A cancelled picker gives a null uri and does nothing.
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) container.applicationScope.launch { repository.importFolder(uri) }
    }
    // Picked files are not imported yet. They are stored in pendingUris with a cleared folder
    // name, which opens the import dialog below.
    val filesLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            folderName.value = ""
            pendingUris = uris
        }
    }

    // A stored view name that matches no ShelfView entry falls back to the square grid.
    val view = ShelfView.entries.firstOrNull { it.storage == cfg.shelfView } ?: ShelfView.Square
    val shown = shelfWorks(works, cfg.shelfSortMode, selectedCategory.value)
    // At least one column, so the grid layout and the row-count division below never get zero.
    val columns = cfg.shelfColumns.coerceAtLeast(1)
    // One callback serves both grid reordering and list moving, and either way it persists the
    // full id order.
    val reorder: (List<Long>) -> Unit = { ids -> scope.launch { repository.reorderWorks(ids) } }
    // Data the cards need beyond ShelfWorksBody's parameters is bundled here and provided through
    // LocalShelfCardInfo. Failures of opening a link are swallowed by runCatching.
    val info = ShelfCardInfo(
        tags = tagChips.mapValues { (_, chips) -> chips.map { it.name } },
        categories = categories,
        firstTracks = firstTracks,
        onPlay = onNavigateToPlayer,
        onPlace = { id, x, y -> scope.launch { saveWorkPosition(repository, id, x, y) } },
        onOpenLink = { work -> runCatching { uriHandler.openUri(work.linkUrl) } },
    )

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("我的书架", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            IconButton(onClick = onSearch) { ThemedIcon(IconSlots.APP_SEARCH, Icons.Default.Search, "搜索", appliedTheme, assets) }
            Box {
                IconButton(onClick = { importMenu = true }) { ThemedIcon(IconSlots.SHELF_IMPORT, Icons.Default.Add, "导入", appliedTheme, assets) }
                DropdownMenu(expanded = importMenu, onDismissRequest = { importMenu = false }) {
                    DropdownMenuItem(text = { Text("导入文件夹") }, onClick = { importMenu = false; folderLauncher.launch(null) })
                    DropdownMenuItem(text = { Text("导入音频文件") }, onClick = { importMenu = false; filesLauncher.launch(arrayOf("audio/*")) })
                }
            }
            OverflowMenu(listOf(MenuEntry.Item("分类管理", onClick = { managingCategories = true })))
        }
        // The selection bar appears whenever at least one work is selected.
        if (selected.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("已选 ${selected.size} 部", Modifier.weight(1f))
                // Merging clears the old folder name first, so the dialog opens empty.
                TextButton(onClick = { folderName.value = ""; merging = true }) { Text("合并为文件夹") }
                // The ids are copied before the selection is cleared, so the delete gets the
                // selection as it was at the tap.
                TextButton(onClick = {
                    val ids = selected.toList()
                    selected.clear()
                    scope.launch { repository.deleteWorks(ids) }
                }) { Text("删除所选") }
                TextButton(onClick = { selected.clear() }) { Text("取消") }
            }
        }
        FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            with(ShelfSortChipsRow(cfg, scope, container)) { Content() }
        }
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The "all" chip stands for a null filter.
            item { FilterModeChip("全部", selectedCategory.value == null, cfg.shelfCardOpacity) { selectedCategory.value = null } }
            // Only categories marked showOnShelf get a chip; the management dialog lists every
            // category.
            items(categories.filter { it.showOnShelf }, key = { it.id }) { c ->
                FilterModeChip(c.name, selectedCategory.value == c.id, cfg.shelfCardOpacity) { selectedCategory.value = c.id }
            }
            item { with(ShelfUncategorizedFilterItem(selectedCategory.value, cfg, selectedCategory)) { Item() } }
        }
        Box(Modifier.weight(1f)) {
            // The empty hint depends on all works, not on the filtered list, so a filter with no
            // matches shows an empty grid without the hint.
            if (works.isEmpty()) {
                Text("书架还是空的：点右上角「导入」添加作品", Modifier.align(Alignment.Center).padding(24.dp))
            }
            CompositionLocalProvider(LocalShelfCardInfo provides info) {
                // rowCount rounds up, so 7 works in 3 columns give (7 + 2) / 3 = 3 rows. In the
                // custom sort mode, order holds all work ids, not only the shown ones, so that
                // mergeOrder can place a filtered reorder back into the full list.
                ShelfWorksBody(
                    items = shown, view = view, initialScroll = 0, spacing = 12.dp, padding = 16.dp, theme = appliedTheme,
                    selectedIds = selected.toList(), counts = counts,
                    showTitles = cfg.shelfShowTitles, showBadges = cfg.shelfShowBadges,
                    // 只有自定义顺序可以拖动排序
                    order = if (cfg.shelfSortMode == "Custom") works.map { it.id } else emptyList(),
                    onOpen = onWorkClick,
                    onSelect = { id -> if (id in selected) selected.remove(id) else selected.add(id) },
                    onReorder = reorder,
                    onDelete = { id ->
                        works.firstOrNull { it.id == id }?.let { work ->
                            scope.launch { deleteWorkAndDismiss(container, work, { selected.remove(id) }, {}) }
                        }
                    },
                    onMove = reorder,
                    columnCount = columns,
                    rowCount = (shown.size + columns - 1) / columns,
                )
            }
        }
    }

    // Tapping outside only drops the pending uris. The confirm button imports every file into one
    // folder named from folderName, and the other button makes each file its own work.
    pendingUris?.let { uris ->
        AlertDialog(
            onDismissRequest = { pendingUris = null },
            title = { Text("导入 ${uris.size} 个音频") },
            text = {
                OutlinedTextField(
                    value = folderName.value,
                    onValueChange = { folderName.value = it },
                    label = { Text("文件夹名称") },
                    placeholder = { Text("新建文件夹") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingUris = null
                    container.applicationScope.launch { importAudioFilesToFolder(repository, uris, folderName) }
                }) { Text("放进一个文件夹") }
            },
            dismissButton = {
                TextButton(onClick = {
                    pendingUris = null
                    container.applicationScope.launch { importAudioFiles(repository, uris) }
                }) { Text("每个文件一部作品") }
            },
        )
    }
    // Dismissing keeps the selection. Confirming copies the ids, closes the dialog and clears the
    // selection before the merge is launched.
    if (merging) {
        AlertDialog(
            onDismissRequest = { merging = false },
            title = { Text("合并 ${selected.size} 部作品") },
            text = {
                OutlinedTextField(
                    value = folderName.value,
                    onValueChange = { folderName.value = it },
                    label = { Text("文件夹名称") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val ids = selected.toList()
                    merging = false
                    selected.clear()
                    scope.launch { mergeWorksIntoFolder(repository, ids, folderName) }
                }) { Text("合并") }
            },
            dismissButton = { TextButton(onClick = { merging = false }) { Text("取消") } },
        )
    }
    // checked and newName are remembered inside this branch, so they start empty each time the
    // dialog opens.
    if (managingCategories) {
        val checked = remember { mutableStateListOf<Long>() }
        var newName by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { managingCategories = false },
            title = { Text("分类管理") },
            text = {
                Column {
                    categories.forEach { c ->
                        Row(
                            Modifier.fillMaxWidth().clickable { if (c.id in checked) checked.remove(c.id) else checked.add(c.id) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = c.id in checked, onCheckedChange = null)
                            // The count goes over all works, not only those shown by the current
                            // filter.
                            Text("${c.name} · ${works.count { it.categoryId == c.id }} 部")
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(newName, { newName = it }, Modifier.weight(1f), label = { Text("新分类") }, singleLine = true)
                        // Only a non-blank name can be added; the name is trimmed and the field is
                        // emptied before the launch.
                        TextButton(enabled = newName.isNotBlank(), onClick = {
                            val name = newName.trim()
                            newName = ""
                            // 新建后即按它筛选
                            scope.launch { createWorkCategory(container, name, selectedCategory) }
                        }) { Text("添加") }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { managingCategories = false }) { Text("完成") } },
            dismissButton = {
                TextButton(enabled = checked.isNotEmpty(), onClick = {
                    val ids = checked.toList()
                    checked.clear()
                    scope.launch { deleteCategories(container, ids) }
                }) { Text("删除所选") }
            },
        )
    }
}

/** 按分类筛选（null 全部，Long.MIN_VALUE 未分类）后按排序方式排列；自定义顺序保持数据层给出的顺序。 */
internal fun shelfWorks(works: List<DramaWorkEntity>, sortMode: String, filter: Long?): List<DramaWorkEntity> {
    // Filtering runs before sorting. null keeps every work, Long.MIN_VALUE keeps only works with
    // no category, and any other value keeps works in that category.
    val shown = when (filter) {
        null -> works
        Long.MIN_VALUE -> works.filter { it.categoryId == null }
        else -> works.filter { it.categoryId == filter }
    }
    // "Time" puts the newest addedAt first, and "Name" sorts titles with a Chinese-locale
    // Collator. Any other mode, including "Custom", keeps the order the list arrived in.
    return when (sortMode) {
        "Time" -> shown.sortedByDescending { it.addedAt }
        "Name" -> shown.sortedWith(compareBy(Collator.getInstance(Locale.CHINA)) { it.title })
        else -> shown
    }
}

/** 筛选后拖动排序：子集原先占的位置按新顺序依次填回，没显示的作品位置不变。 */
internal fun mergeOrder(order: List<Long>, reordered: List<Long>): List<Long> {
    // reordered is expected to hold exactly the ids of order that were shown, each once. The
    // iterator then hands out exactly one id per matching slot.
    val subset = reordered.toSet()
    val next = reordered.iterator()
    // Each slot that held a shown id takes the next id from the new order, and the others stay
    // put. With order [1,2,3,4,5] and shown [2,4] dragged to [4,2], the result is [1,4,3,2,5].
    return order.map { if (it in subset) next.next() else it }
}

/**
 * The sort mode is stored in the current theme, so it persists with the theme and redraws the
 * shelf through appliedTheme.
 */
internal fun setSort(scope: CoroutineScope, container: AppContainer, mode: String) {
    scope.launch { container.themeRepository.updateCurrentTheme { it.copy(shelfSortMode = mode) } }
}

@Composable
internal fun FilterModeChip(label: String, selected: Boolean, opacity: Float, onClick: () -> Unit) {
    // The chip background follows the shelf card opacity, so the chips match the cards' glass
    // look.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(containerColor = glassContainerColor(opacity)),
    )
}

/** 拖动中的作品中心落到另一格上时与它换位，并补偿偏移让卡片仍停在手指下。 */
internal fun reorderAround(
    gridState: LazyGridState,
    dragOffset: MutableState<Offset>,
    ordered: MutableState<List<DramaWorkEntity>>,
    work: DramaWorkEntity,
) {
    // Only visible items count, so dragging onto a cell that is scrolled out of view does not
    // swap.
    val visible = gridState.layoutInfo.visibleItemsInfo
    // Item keys are work ids, as set in ShelfGridBody's key function, so a work can be found by
    // its key.
    val dragged = visible.firstOrNull { it.key == work.id } ?: return
    val from = ordered.value.indexOfFirst { it.id == work.id }
    // 上一次换位还没重新布局时不再换
    if (from != dragged.index) return
    // The dragged card's center in grid pixels, taken as its laid-out cell center plus the
    // finger's accumulated offset.
    val center = Offset(dragged.offset.x + dragged.size.width / 2f, dragged.offset.y + dragged.size.height / 2f) + dragOffset.value
    val target = visible.firstOrNull {
        it.key != work.id &&
            center.x >= it.offset.x && center.x < it.offset.x + it.size.width &&
            center.y >= it.offset.y && center.y < it.offset.y + it.size.height
    } ?: return
    // A negative index means the target key is not in the local list, for example a stale layout
    // after items changed.
    val to = ordered.value.indexOfFirst { it.id == target.key }
    if (to < 0) return
    // After this move, the dragged work sits at the index the target had. For [a,b,c] with from 0
    // and to 2, the list becomes [b,c,a].
    ordered.value = ordered.value.toMutableList().apply { add(to, removeAt(from)) }
    // The dragged card will next be laid out in the target's old cell, so the offset is shifted by
    // the cell difference. With its cell at x 0, the target at x 300 and a drag of 320, the drag
    // becomes 20 and the card stays under the finger.
    dragOffset.value += Offset((dragged.offset.x - target.offset.x).toFloat(), (dragged.offset.y - target.offset.y).toFloat())
}

/** 卡片需要、但书架主体参数里没有的数据：标签名、分类、首条音轨与几个回调。 */
internal class ShelfCardInfo(
    val tags: Map<Long, List<String>> = emptyMap(),
    val categories: List<CategoryEntity> = emptyList(),
    val firstTracks: Map<Long, Long> = emptyMap(),
    val onPlay: (Long, Long) -> Unit = { _, _ -> },
    val onPlace: (Long, Float, Float) -> Unit = { _, _, _ -> },
    val onOpenLink: (DramaWorkEntity) -> Unit = {},
)

/**
 * Without a provider, cards get empty tags and categories and callbacks that do nothing.
 */
internal val LocalShelfCardInfo = compositionLocalOf { ShelfCardInfo() }

/** 书架主体：按视图显示作品。方形 / 圆形 / 长方形为网格，列表为单列，乱序为自由摆放。 */
@Composable
internal fun ShelfWorksBody(
    items: List<DramaWorkEntity>,
    view: ShelfView,
    initialScroll: Int,
    spacing: Dp,
    padding: Dp,
    theme: AppliedTheme,
    selectedIds: List<Long>,
    counts: Map<Long, CountBundle>,
    showTitles: Boolean,
    showBadges: Boolean,
    order: List<Long>,
    onOpen: (Long) -> Unit,
    onSelect: (Long) -> Unit,
    onReorder: (List<Long>) -> Unit,
    onDelete: (Long) -> Unit,
    onMove: (List<Long>) -> Unit,
    columnCount: Int,
    rowCount: Int,
) {
    val info = LocalShelfCardInfo.current
    // The free layout takes neither counts, order nor the reorder callbacks, so badges and drag
    // reordering exist only in the grid and list views.
    if (view == ShelfView.Shuffle) {
        ShelfFreeLayout(items, initialScroll, spacing, padding, theme, selectedIds, showTitles, onOpen, onSelect, onDelete, columnCount, rowCount)
        return
    }
    val isList = view == ShelfView.List
    val shape = when (view) {
        ShelfView.Circle -> ItemShape.Circle
        ShelfView.Rectangle -> ItemShape.Rectangle
        // The list shape makes ShelfWorkCard draw ShelfWorkRow instead of a cover card.
        ShelfView.List -> ItemShape.ListRow
        else -> ItemShape.Square
    }
    // The list view is a one-column grid. It hides the titles under cards because each row shows
    // its own title, and it passes onMove where the grid views pass onReorder.
    ShelfGridBody(
        items, if (isList) 1 else columnCount, spacing, theme, selectedIds, counts, showTitles && !isList, showBadges, order,
        onOpen, onSelect, if (isList) onMove else onReorder, onDelete,
        { work ->
            ShelfWorkCard(
                work, shape, if (work.id in selectedIds) 6.dp else 2.dp, theme, info.tags[work.id].orEmpty(), info.categories,
                work.id in selectedIds, false, { info.firstTracks[work.id]?.let { info.onPlay(work.id, it) } },
                items.indexOf(work), items.size,
            )
        },
        rowCount, padding.value.roundToInt(),
    )
}

/** 网格：点按打开（多选时勾选），长按弹出作品菜单；有自定义顺序时可拖动排序。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ShelfGridBody(
    items: List<DramaWorkEntity>,
    columnCount: Int,
    spacing: Dp,
    theme: AppliedTheme,
    selectedIds: List<Long>,
    counts: Map<Long, CountBundle>,
    showTitles: Boolean,
    showBadges: Boolean,
    order: List<Long>,
    onOpen: (Long) -> Unit,
    onSelect: (Long) -> Unit,
    onReorder: (List<Long>) -> Unit,
    onDelete: (Long) -> Unit,
    itemContent: @Composable (DramaWorkEntity) -> Unit,
    rowCount: Int,
    padding: Int,
) {
    // The grid state is shared with reorderAround, which reads the visible items' layout from it.
    val gridState = rememberLazyGridState()
    val reorderScope = rememberCoroutineScope()
    val draggingId = remember { mutableStateOf<Long?>(null) }
    val dragOffset = remember { mutableStateOf(Offset.Zero) }
    // The local order restarts from items whenever a new list arrives, such as after a saved
    // reorder, and drops any unsaved swaps.
    val ordered = remember(items) { mutableStateOf(items) }
    var menuWork by remember { mutableStateOf<DramaWorkEntity?>(null) }
    // In selection mode, taps toggle selection and dragging is off.
    val selecting = selectedIds.isNotEmpty()
    val list = ordered.value
    LazyVerticalGrid(
        columns = GridCells.Fixed(columnCount),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(padding.dp),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalArrangement = Arrangement.spacedBy(spacing),
    ) {
        // Keys, spans and content types are built by helper objects over the current local list.
        // Every item spans one column, and the keys are work ids.
        items(
            list.size,
            key = ShelfGridKeyAt({ (it as DramaWorkEntity).id }, list),
            span = ShelfGridSpanAt({ GridItemSpan(1) }, list),
            contentType = ShelfGridContentTypeAt(ShelfGridDefaultContentType, list),
        ) { i ->
            val work = list[i]
            // Only the dragged item gets a higher zIndex and a graphics layer built from
            // dragOffset, so it draws above its neighbours.
            val dragging = draggingId.value == work.id
            Column(
                Modifier
                    .then(if (dragging) Modifier.zIndex(1f).graphicsLayer(ShelfGridGraphicsLayer(dragOffset)) else Modifier)
                    .then(
                        if (order.isEmpty() || selecting) Modifier
                        else Modifier.pointerInput(work.id, ordered, order) {
                            // Gestures are attached only when a custom order exists. The reordered
                            // local ids are merged into the full order before onReorder persists
                            // them.
                            shelfDragGestures(work, draggingId, dragOffset, { ids -> onReorder(mergeOrder(order, ids)) }, ordered, gridState, reorderScope)
                        },
                    )
                    .combinedClickable(
                        onClick = ShelfWorkClickAction(selecting, onSelect, work, onOpen),
                        onLongClick = ShelfWorkLongPressAction(selecting, onSelect, work) { menuWork = it },
                    ),
            ) {
                Box {
                    itemContent(work)
                    // A badge appears only when showBadges is on and counts has an entry for the
                    // work.
                    if (showBadges) counts[work.id]?.let { CountBadge(it, Modifier.align(Alignment.TopEnd).padding(6.dp)) }
                }
                if (showTitles) {
                    Text(work.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
    // The menu is drawn outside the grid and is closed by clearing menuWork.
    menuWork?.let { ShelfWorkMenu(it, onSelect, onDelete) { menuWork = null } }
}

/** 乱序视图：每部作品停在保存的位置（没保存过的按网格排开），拖动即移动并保存。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ShelfFreeLayout(
    items: List<DramaWorkEntity>,
    initialScroll: Int,
    spacing: Dp,
    padding: Dp,
    theme: AppliedTheme,
    selectedIds: List<Long>,
    showTitles: Boolean,
    onOpen: (Long) -> Unit,
    onSelect: (Long) -> Unit,
    onDelete: (Long) -> Unit,
    columnCount: Int,
    rowCount: Int,
) {
    // Saved positions are in dp, and the density converts them to the pixel offsets used while
    // dragging.
    val info = LocalShelfCardInfo.current
    val density = LocalDensity.current.density
    var menuWork by remember { mutableStateOf<DramaWorkEntity?>(null) }
    val selecting = selectedIds.isNotEmpty()
    BoxWithConstraints(Modifier.fillMaxSize().verticalScroll(rememberScrollState(initialScroll)).padding(padding)) {
        // For a width of 360dp, 12dp spacing and 3 columns, each cell is (360 - 24) / 3 = 112dp
        // wide, the step is 124 and maxX is 248.
        val cell = (maxWidth - spacing * (columnCount - 1)) / columnCount
        val step = (cell + spacing).value
        val maxX = (maxWidth - cell).value.coerceAtLeast(0f)
        // 位置以 dp 保存；负值表示还没摆过
        val places = items.mapIndexed { i, w ->
            if (w.shelfX < 0f || w.shelfY < 0f) Offset((i % columnCount) * step, (i / columnCount) * step * 1.3f)
            else Offset(w.shelfX, w.shelfY)
        }
        // The canvas is as tall as the row count needs, or tall enough to fit the lowest placed
        // work plus one row, whichever is larger.
        val height = maxOf(rowCount * step * 1.3f, (places.maxOfOrNull { it.y } ?: 0f) + step * 1.3f)
        Box(Modifier.fillMaxWidth().height(height.dp)) {
            items.forEachIndexed { i, work ->
                key(work.id) {
                    val place = places[i]
                    // The drag offset is kept in pixels and resets when the saved position
                    // changes, so a saved drop does not count twice.
                    var drag by remember(work.shelfX, work.shelfY) { mutableStateOf(Offset.Zero) }
                    var dragging by remember { mutableStateOf(false) }
                    // An unknown shape name, or the list-row shape, falls back to a square.
                    val shape = ItemShape.entries.firstOrNull { it.name == work.shelfShape && it != ItemShape.ListRow } ?: ItemShape.Square
                    Column(
                        Modifier
                            .offset { IntOffset((place.x * density + drag.x).roundToInt(), (place.y * density + drag.y).roundToInt()) }
                            .width(cell)
                            .zIndex(if (dragging) 1f else 0f)
                            .pointerInput(work.id, place) {
                                // On release, the position is converted back to dp, with x kept
                                // within the width and y kept non-negative, and handed to onPlace.
                                // A cancelled drag snaps back to the saved place.
                                detectDragGestures(
                                    onDragStart = { dragging = true },
                                    onDragEnd = {
                                        dragging = false
                                        info.onPlace(work.id, (place.x + drag.x / density).coerceIn(0f, maxX), (place.y + drag.y / density).coerceAtLeast(0f))
                                    },
                                    onDragCancel = { dragging = false; drag = Offset.Zero },
                                ) { change, amount ->
                                    change.consume()
                                    // The offset grows by each move delta, and the change is
                                    // consumed so the scroll container does not also scroll.
                                    drag += amount
                                }
                            }
                            .combinedClickable(
                                onClick = ShelfWorkClickAction(selecting, onSelect, work, onOpen),
                                onLongClick = ShelfWorkLongPressAction(selecting, onSelect, work) { menuWork = it },
                            ),
                    ) {
                        // A dragged card gets a higher shadow and reduced alpha through
                        // isDragging.
                        ShelfWorkCard(
                            work, shape, if (dragging) 8.dp else 2.dp, theme, info.tags[work.id].orEmpty(), info.categories,
                            work.id in selectedIds, dragging, { info.firstTracks[work.id]?.let { info.onPlay(work.id, it) } },
                            i, items.size,
                        )
                        if (showTitles) Text(work.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
    menuWork?.let { ShelfWorkMenu(it, onSelect, onDelete) { menuWork = null } }
}

/** 长按作品的菜单：多选、打开链接、删除。 */
@Composable
private fun ShelfWorkMenu(work: DramaWorkEntity, onSelect: (Long) -> Unit, onDelete: (Long) -> Unit, onDismiss: () -> Unit) {
    // Each button dismisses the menu before running its action.
    val info = LocalShelfCardInfo.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(work.title) },
        text = {
            Column {
                TextButton(onClick = { onDismiss(); onSelect(work.id) }) { Text("多选") }
                // The link entry appears only when the work has a non-blank link.
                if (work.linkUrl.isNotBlank()) {
                    TextButton(onClick = { onDismiss(); ShelfWorkOpenLinkAction(info.onOpenLink, work)() }) { Text("打开链接") }
                }
                TextButton(onClick = { onDismiss(); onDelete(work.id) }) {
                    Text("删除作品", color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

/** 一部作品的卡片：按形状裁切的封面（右下角播放），下方分类与标签。列表形状交给行样式。 */
@Composable
internal fun ShelfWorkCard(
    entity: DramaWorkEntity,
    shape: ItemShape,
    elevation: Dp,
    theme: AppliedTheme,
    tags: List<String>,
    categories: List<CategoryEntity>,
    isSelected: Boolean,
    isDragging: Boolean,
    onClick: () -> Unit,
    index: Int,
    total: Int,
) {
    // The list shape delegates to ShelfWorkRow, so elevation has no effect there.
    if (shape == ItemShape.ListRow) {
        ShelfWorkRow(entity, theme, tags, categories, isSelected, isDragging, onClick, index, total)
        return
    }
    // The same shape clips the cover and shapes its shadow and its selection border.
    val clip = if (shape == ItemShape.Circle) CircleShape else RoundedCornerShape(8.dp)
    GlassCard(theme.config.shelfCardOpacity, Modifier.fillMaxWidth().alpha(if (isDragging) 0.85f else 1f)) {
        Box(
            Modifier
                .padding(6.dp)
                .fillMaxWidth()
                .aspectRatio(if (shape == ItemShape.Rectangle) 0.75f else 1f)
                .shadow(elevation, clip)
                .then(if (isSelected) Modifier.border(3.dp, MaterialTheme.colorScheme.primary, clip) else Modifier)
                .clip(clip),
        ) {
            ShelfCover(entity, index, total)
            // The play button has its own click handler, which runs the first-track play callback.
            IconButton(onClick = onClick, modifier = Modifier.align(Alignment.BottomEnd).size(32.dp)) {
                Icon(Icons.Default.PlayArrow, "播放", tint = Color.White)
            }
            if (isSelected) Icon(Icons.Default.CheckCircle, "已选", Modifier.align(Alignment.Center), tint = MaterialTheme.colorScheme.primary)
        }
        ShelfWorkMeta(entity, tags, categories, Modifier.padding(start = 6.dp, end = 6.dp, bottom = 6.dp))
    }
}

/** 列表视图的一行：小封面、标题、CV、分类与标签，右侧播放。 */
@Composable
internal fun ShelfWorkRow(
    entity: DramaWorkEntity,
    theme: AppliedTheme,
    tags: List<String>,
    categories: List<CategoryEntity>,
    isSelected: Boolean,
    isDragging: Boolean,
    onClick: () -> Unit,
    index: Int,
    total: Int,
) {
    GlassCard(theme.config.shelfCardOpacity, Modifier.fillMaxWidth().alpha(if (isDragging) 0.85f else 1f)) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The row's cover uses the same index-based placeholder color as the grid card.
            Box(Modifier.size(56.dp).clip(RoundedCornerShape(6.dp))) { ShelfCover(entity, index, total) }
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(entity.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                if (entity.cv.isNotBlank()) Text(entity.cv, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                ShelfWorkMeta(entity, tags, categories)
            }
            if (isSelected) Icon(Icons.Default.CheckCircle, "已选", tint = MaterialTheme.colorScheme.primary)
            IconButton(onClick = onClick) { Icon(Icons.Default.PlayArrow, "播放") }
        }
    }
}

/** 封面图；没有封面时按位置取色，显示标题首字。 */
@Composable
private fun ShelfCover(entity: DramaWorkEntity, index: Int, total: Int) {
    // Placeholder hue steps evenly around the color wheel by position, so index 3 of 12 gets 90°.
    // The total is clamped to 1 to avoid dividing by zero.
    Box(
        Modifier.fillMaxSize().background(Color.hsv(360f * index / total.coerceAtLeast(1), 0.35f, 0.55f)),
        contentAlignment = Alignment.Center,
    ) {
        // Only a null coverUri shows the placeholder letter.
        if (entity.coverUri != null) {
            AsyncImage(model = entity.coverUri, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // The placeholder shows the title's first character.
            Text(entity.title.take(1), color = Color.White, style = MaterialTheme.typography.headlineMedium)
        }
    }
}

@Composable
private fun ShelfWorkMeta(entity: DramaWorkEntity, tags: List<String>, categories: List<CategoryEntity>, modifier: Modifier = Modifier) {
    val category = categories.firstOrNull { it.id == entity.categoryId }?.name
    // Nothing is drawn when the work has no known category and no tags.
    if (category == null && tags.isEmpty()) return
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        if (category != null) Text(category, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary, maxLines = 1)
        // At most two tags are shown; later ones are left out.
        tags.take(2).forEach { TagPillView(it, null) }
    }
}

/** 角标：音轨数，有收藏 / 感想时一并显示。 */
@Composable
private fun CountBadge(counts: CountBundle, modifier: Modifier) {
    // Tracks always appear, and favorites and notes only when non-zero. With 12 tracks, 0
    // favorites and 3 notes, the text is "12 轨 · 3 感".
    val text = listOfNotNull(
        "${counts.tracks} 轨",
        "${counts.favorites} 藏".takeIf { counts.favorites > 0 },
        "${counts.notes} 感".takeIf { counts.notes > 0 },
    ).joinToString(" · ")
    Text(
        text,
        modifier.background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
    )
}
