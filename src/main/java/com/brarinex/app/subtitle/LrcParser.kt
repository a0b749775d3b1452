package com.brarinex.app.subtitle

import com.brarinex.app.model.SubtitleCue

/**
 * LRC 歌词文件解析器。
 * 把 `[mm:ss.xx]歌词` 这种格式转换成字幕条目。
 *
 * 支持的格式：
 * - `[mm:ss.xx]歌词`（分/秒/百分秒，xx 为两位百分之一）
 * - `[mm:ss.xxx]歌词`（两位或三位百分之一 / 带点）
 * - `[mm:ss,xx]`（逗号分隔秒/百分秒；带小时位时也可用冒号分隔）
 * - `[h:mm:ss.xx]`、`[hh:mm:ss.xxx]`（带小时位）
 * - 多时间标签：`[00:01.00][00:15.00]歌词` —— 拆成多条 cue
 *
 * 忽略以下元数据行：
 * - ID 标签：`[ti:]`（标题）、`[ar:]`（艺术家）、`[al:]`（专辑）、
 *   `[by:]`（LRC 作者）、`[offset:]`（偏移）、`[re:]`（编辑器）、`[ve:]`（版本）等
 * - 空文本（仅有时间标签无歌词内容）
 */
object LrcParser : SubtitleParser {
    // [mm:ss.xx]  / [mm:ss.xxx] / [mm:ss,xx] / [h:mm:ss.xx] / [hh:mm:ss.xxx]
    // groupValues: [1]小时(可选) [2]分 [3]秒 [4]百分秒/毫秒(可选)
    private val tagRegex = Regex("""\[\s*(?:(\d{1,2}):)?(\d{1,3}):(\d{2})(?:[.:,](\d{1,3}))?\s*]""")

    override fun parse(text: String): List<SubtitleCue> {
        // 每条"起始时间→文本"先收集为一个列表
        data class Pending(val startMillis: Long, val text: String)
        val pendings = ArrayList<Pending>()

        text.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            // 提取行内所有时间标签（一般开头是连续标签）
            val tags = tagRegex.findAll(line).toList()
            /**
             * ID tags such as [ti:] have no digit fields, so they never match.
             */
            if (tags.isEmpty()) return@forEach // 无时间标签 = 元数据行或空行，跳过
            // 取最后一个标签之后的文本作为歌词
            val lastTag = tags.last()
            val lyric = line.substring(lastTag.range.last + 1).trim()
            /**
             * A line with only a tag adds no cue, so its time never ends the previous cue.
             */
            if (lyric.isBlank()) return@forEach // 只有时间没歌词，跳过
            // 每个前置时间标签产出一条 cue
            tags.forEach { m ->
                val hours = m.groupValues[1].ifBlank { "0" }.toLong()
                val minutes = m.groupValues[2].toLong()
                val seconds = m.groupValues[3].toLong()
                // The fraction is padded to three digits and then cut to milliseconds, so "5" and
                // "50" both give 500 and "123" gives 123.
                val fractionStr = m.groupValues[4].ifBlank { "0" }
                // 分数字段按位补齐到 3 位后取前 3 位（即毫秒），兼容 1/2/3 位百分秒
                val fraction = fractionStr.padEnd(3, '0').take(3).toLong()
                // For example, [1:02:03.45] gives 3,600,000 + 120,000 + 3,000 + 450 = 3,723,450
                // ms.
                val ms = hours * 3_600_000 + minutes * 60_000 + seconds * 1_000 + fraction
                pendings.add(Pending(ms, lyric))
            }
        }

        // 按起始时间排序，并回填 endMillis（下一行起始 - 1；最后一行留 null）
        val sorted = pendings.sortedBy { it.startMillis }
        // sortedBy is stable, so cues with the same start time keep their file order.
        return sorted.mapIndexed { i, p ->
            val next = sorted.getOrNull(i + 1)
            SubtitleCue(
                index = i,
                startMillis = p.startMillis,
                endMillis = next?.startMillis?.minus(1),
                text = p.text,
            )
        }
    }
}
