/*
 * Renders a global search page where a text field drives a debounced query against the search
 * repository, using the applied theme config's priority order and blocked types. The returned
 * results are grouped by their type label into a lazy list of cards. Tapping a card switches on
 * its SearchTarget and calls one of the navigation callbacks: open a work, open the player at a
 * track and position, or open a tag. An overflow menu opens a settings sheet whose priority panel
 * edits the config through a ThemeEditor. Because the search effect is keyed on the applied
 * priority and blocked lists, any change that reaches appliedTheme reruns the search.
 */
package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.StickyNote2
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.AppliedTheme
import com.brarinex.app.data.repository.SearchResult
import com.brarinex.app.data.repository.SearchTarget
import com.brarinex.app.ui.components.GlassCard
import com.brarinex.app.ui.components.IconSlots
import com.brarinex.app.ui.components.MenuEntry
import com.brarinex.app.ui.components.OverflowMenu
import com.brarinex.app.ui.components.SearchPriorityPanel
import com.brarinex.app.ui.components.SettingsSheet
import com.brarinex.app.ui.components.ThemedIcon
import com.brarinex.app.ui.components.rememberThemeEditor

import kotlinx.coroutines.delay

@Composable
fun SearchScreen(container: AppContainer, appliedTheme: AppliedTheme, onBack: () -> Unit, onOpenWork: (Long) -> Unit, onNavigateToPlayer: (Long, Long, Long) -> Unit, onOpenTag: (Long) -> Unit) {
    val repository = container.searchRepository
    // Starts as an empty list until the flow first emits; it is only passed to ThemedIcon for the
    // field's leading search icon.
    val assets by container.themeRepository.observeAssets().collectAsState(initial = emptyList())
    // 供搜索优先级设置面板使用的 ThemeEditor
    val editor = rememberThemeEditor(container, appliedTheme)
    // Holds the raw text as typed; it is trimmed only when searching and when echoed in the
    // no-match hint.
    var query by remember { mutableStateOf("") }
    // Each finished search replaces this list wholesale. It is not cleared when typing resumes, so
    // earlier results stay on screen during the next 250 ms wait.
    var results by remember { mutableStateOf<List<SearchResult>>(emptyList()) }
    // 搜索页“⋮”→“搜索设置”（仅优先级面板）
    var showSearchSettings by remember { mutableStateOf(false) }
    // 进入搜索页时输入框自动聚焦
    val focusRequester = remember { FocusRequester() }
    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // 输入即搜（防抖 250ms），按配置的优先级与屏蔽类型检索
    LaunchedEffect(query, appliedTheme.config.searchPriorityOrder, appliedTheme.config.searchBlockedTypes) {
        // A key change cancels the running effect, so the delay below works as a debounce: typing
        // "a" then "ab" within 250 ms cancels the "a" run and searches only "ab". Since the raw
        // query is a key, typing "ab " reruns the search for the same trimmed "ab".
        val q = query.trim()
        // The blank check comes before the delay, so clearing the field or leaving only spaces
        // empties the results at once.
        if (q.isBlank()) { results = emptyList(); return@LaunchedEffect }
        delay(250)
        results = repository.search(
            q,
            appliedTheme.config.searchPriorityOrder,
            appliedTheme.config.searchBlockedTypes,
        )
    }
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 返回键 + 标题 + 右侧“⋮”菜单（仅“搜索设置”）
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "返回") }
            Text(
                "搜索",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            // The menu holds a single entry, which only raises the flag that shows the settings
            // sheet at the bottom of this function.
            OverflowMenu(listOf(
                MenuEntry.Item("搜索设置", Icons.Default.Tune, onClick = { showSearchSettings = true }),
            ))
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("全局搜索（作品 / 音轨 / 标签 / 感想）") },
            leadingIcon = { ThemedIcon(IconSlots.APP_SEARCH, Icons.Default.Search, null, appliedTheme, assets) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // Setting the query to empty also restarts the search effect, which then
                    // clears the results immediately.
                    IconButton(onClick = { query = "" }) { Icon(Icons.Default.Close, "清空") }
                }
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
        )
        // The branches are checked in order, blank query first. A non-blank query with no results
        // yet also shows the no-match hint, which includes the wait before the first search
        // returns.
        when {
            query.isBlank() -> SearchHint("输入关键词，搜索作品、音轨、标签、感想、字幕…")
            results.isEmpty() -> SearchHint("没有找到与「${query.trim()}」相关的内容")
            else -> {
                // 结果按类型分组，每组带标题
                val grouped = results.groupBy { it.typeLabel }
                // groupBy keeps the order in which each type label first appears, as well as the
                // order within each group. The repository's ordering therefore decides which group
                // comes first.
                LazyColumn(
                    Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(bottom = 96.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each header key is unique because the map's type labels are distinct keys.
                    grouped.forEach { (type, group) ->
                        item(key = "header-$type") {
                            // A group of three results shows its label followed by " · 3".
                            Text(
                                "$type · ${group.size}",
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.fillMaxWidth().padding(top = 6.dp, start = 4.dp),
                            )
                        }
                        // Result rows are addressed by their index within the group and are given
                        // no explicit key.
                        items(count = group.size) { i ->
                            // 点击结果按命中类型跳转
                            val result = group[i]
                            // Result cards take the theme's card opacity, as on the other list screens.
                            ResultCard(result, appliedTheme.config.shelfCardOpacity) {
                                // Track hits start at 0 ms. Subtitle hits jump to the cue's
                                // startMillis, and Favorite hits jump to the saved startMillis; a
                                // favorite without a track opens its work.
                                when (val target = result.target) {
                                    is SearchTarget.Work -> onOpenWork(target.workId)
                                    is SearchTarget.Track -> onNavigateToPlayer(target.workId, target.trackId, 0L)
                                    is SearchTarget.Subtitle -> onNavigateToPlayer(target.workId, target.trackId, target.startMillis)
                                    is SearchTarget.Tag -> onOpenTag(target.tagId)
                                    is SearchTarget.Favorite -> when {
                                        // When the favorite has no workId, no branch matches and
                                        // the tap does nothing. The same holds for a Note whose
                                        // workId is null.
                                        target.workId != null && target.trackId != null ->
                                            onNavigateToPlayer(target.workId, target.trackId, target.startMillis ?: 0L)
                                        target.workId != null -> onOpenWork(target.workId)
                                    }
                                    is SearchTarget.Note -> target.workId?.let(onOpenWork)
                                    is SearchTarget.Attachment -> onOpenWork(target.workId)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // 搜索设置弹层（仅优先级面板）
    if (showSearchSettings) {
        // The sheet reads its opacity from the editor's config rather than appliedTheme, and
        // dismissing it only clears the flag.
        SettingsSheet("搜索设置", { showSearchSettings = false }, editor.cfg.settingsCardOpacity) {
            // Priority changes go through editor.edit and reach the search only once they are
            // reflected in appliedTheme's config.
            SearchPriorityPanel(editor.cfg, editor.edit)
        }
    }
}

/** 搜索结果卡片（透明底色的 ListItem）。 */
@Composable
private fun ResultCard(result: SearchResult, opacity: Float, onClick: () -> Unit) {
    // The whole card is the click target, and its opacity comes from the caller's
    // shelfCardOpacity.
    GlassCard(opacity, Modifier.fillMaxWidth(), onClick = onClick) {
        // Title and subtitle are each cut to one line with an ellipsis. The icon's content
        // description is the result's type label, so accessibility services announce the type.
        ListItem(
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            headlineContent = { Text(result.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            supportingContent = { Text(result.subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            leadingContent = { Icon(iconFor(result.target), result.typeLabel) },
        )
    }
}

@Composable private fun SearchHint(text: String) {
    Box(Modifier.fillMaxWidth().padding(top = 48.dp), contentAlignment = Alignment.TopCenter) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * This is a when expression with no else branch, so it compiles only while every SearchTarget
 * subtype is listed. Adding a subtype therefore requires an icon here.
 */
private fun iconFor(target: SearchTarget): ImageVector = when (target) {
    is SearchTarget.Work -> Icons.Default.Album
    is SearchTarget.Track -> Icons.Default.MusicNote
    is SearchTarget.Subtitle -> Icons.Default.Subtitles
    is SearchTarget.Tag -> Icons.Default.Sell
    is SearchTarget.Favorite -> Icons.Default.Bookmarks
    is SearchTarget.Note -> Icons.Default.StickyNote2
    is SearchTarget.Attachment -> Icons.Default.Description
}
