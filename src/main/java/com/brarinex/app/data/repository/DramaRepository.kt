package com.brarinex.app.data.repository

import androidx.documentfile.provider.DocumentFile
import java.util.HashMap
import java.util.HashSet

/** 剧集排序比较器：按集号升序，无集号的排在最后；集号相同再按归一化文件名。 */
internal val byEpisodeOrder = compareBy<DocumentFile>(
    { episodeNumber(baseName(it)) ?: Long.MAX_VALUE },
    { baseName(it) },
)

/** 扫描时识别的音频扩展名。 */
private val AUDIO_EXTS = setOf(
    "mp3", "m4a", "m4b", "aac", "flac", "wav", "wave",
    "ogg", "oga", "opus", "wma", "aiff", "aif", "aifc",
    "alac", "ape", "mka", "mp2", "ac3", "amr", "3gp", "3ga",
    "weba", "caf", "dsf", "dff", "tta", "tak"
)

/** 扫描时识别的图片扩展名（封面/海报）。 */
private val IMAGE_EXTS = setOf("jpg", "jpeg", "png", "webp", "gif")

/** 扫描时识别的字幕/歌词文件——不当“附件”。 */
private val SUBTITLE_EXTS = setOf("srt", "vtt", "lrc", "txt", "ass", "ssa")

private val DIGIT_RUN = Regex("\\d+")

/**
 * A name without a dot is tested whole, so "mp3" alone counts as audio.
 */
private fun String.isAudioFile(): Boolean =
    lowercase().substringAfterLast('.') in AUDIO_EXTS

private fun String.isImageFile(): Boolean =
    lowercase().substringAfterLast('.') in IMAGE_EXTS

private fun String.isSubtitleFile(): Boolean =
    lowercase().substringAfterLast('.') in SUBTITLE_EXTS

/**
 * Images count as attachments too.
 */
internal fun String.isAttachmentFile(): Boolean = !isAudioFile() && !isSubtitleFile()

/** 扫描树用：一个 DocumentFile 是不是音频（按扩展名或 MIME），目录不算。 */
internal fun DocumentFile.isAudioDoc(): Boolean {
    if (isDirectory) return false
    // A null name or MIME type counts as no match, not an error.
    return name?.isAudioFile() == true || type?.startsWith("audio/") == true
}

/** 扫描树用：一个 DocumentFile 是不是图片（封面/海报）。 */
internal fun DocumentFile.isImageDoc(): Boolean {
    if (isDirectory) return false
    return name?.isImageFile() == true || type?.startsWith("image/") == true
}

/** 扫描树用：同目录下的字幕/歌词文件，也包括子目录里的；同目录已有字幕时，
 * 只看名字像字幕/歌词目录的子目录。 */
internal fun subtitleFilesFor(files: List<DocumentFile>): List<DocumentFile> {
    val direct = files.filter { !it.isDirectory && it.name?.isSubtitleFile() == true }
    // With subtitles already present, only subtitle-named directories are scanned. Otherwise every
    // subdirectory is scanned, one level deep.
    val dirs = if (direct.isNotEmpty()) {
        files.filter { it.isDirectory && it.name?.isSubtitleDirectoryName() == true }
    } else {
        files.filter { it.isDirectory }
    }
    val nested = dirs.flatMap { dir ->
        dir.listFiles().filter { !it.isDirectory && it.name?.isSubtitleFile() == true }
    }
    // A file reached twice is kept once, keyed by uri.
    return (direct + nested).distinctBy { it.uri.toString() }
}

private fun String.isSubtitleDirectoryName(): Boolean {
    val n = lowercase()
    return listOf("sub", "subs", "subtitle", "subtitles", "lyric", "lyrics", "lrc")
        .any { n.contains(it) } ||
        n.contains("字幕") || n.contains("歌词") || n.contains("台词")
}

/** 附件节点在树里的显示类型（仅显示用）。 */
internal fun String.attachmentType(): String = when (lowercase().substringAfterLast('.')) {
    "md", "txt" -> "Text"
    "avi", "mkv", "mp4", "mov", "webm" -> "Video"
    "doc", "docx" -> "Word"
    "pdf" -> "Pdf"
    "gif", "jpg", "png", "jpeg", "webp" -> "Image"
    else -> "File"
}

/** 文件名去掉扩展名、归一化（小写/去首尾空格），方便匹配。 */
private fun baseName(file: DocumentFile): String {
    val name = file.name ?: ""
    // No dot keeps the whole name: "ep01.mp3" gives "ep01", and ".mp3" gives "".
    return name.substringBeforeLast('.', name).trim().lowercase()
}

/** 取文件名里“最后一段连续数字”当集号：ab03-45 → 45、第07话 → 7、01 → 1。无数字返回 null。 */
private fun episodeNumber(base: String): Long? =
    DIGIT_RUN.findAll(base).lastOrNull()?.value?.toLongOrNull()

/**
 * 目录内 音频→字幕 匹配；返回“音频 uri → 字幕 DocumentFile”。
 *
 * 音频和字幕可能个数不等，所以不能拿“位置 i 配 i”一刀切。三遍按“把握度从高到低”
 * 匹配：先同名，再同集号，最后仅在两边个数恰好相等时按排序位置配。
 */
internal fun matchSubtitlesToAudio(
    audios: List<DocumentFile>,
    subtitles: List<DocumentFile>,
): Map<String, DocumentFile> {
    // An empty list on either side returns an empty map without any matching work.
    if (audios.isEmpty() || subtitles.isEmpty()) return emptyMap()
    val result = HashMap<String, DocumentFile>()
    val used = HashSet<String>()

    // 1) 同名（最可靠）：取第一个还没被用的同名字幕。
    for (a in audios) {
        val ab = baseName(a)
        // A blank base name would equal every other blank name, so it is never matched by name.
        if (ab.isEmpty()) continue
        val s = subtitles.firstOrNull { it.uri.toString() !in used && baseName(it) == ab }
        if (s != null) takeMatch(result, used, a, s)
    }

    // 2) 同集号：只有恰好一个未用字幕的集号相同时才配。
    for (a in audios) {
        if (result.containsKey(a.uri.toString())) continue
        val n = episodeNumber(baseName(a)) ?: continue
        val cands = subtitles.filter { it.uri.toString() !in used && episodeNumber(baseName(it)) == n }
        // An ambiguous number is left for pass 3, e.g. two unused subtitles both numbered 3.
        if (cands.size == 1) takeMatch(result, used, a, cands.first())
    }

    // 3) 剩下的：仅当音频与字幕总数相等时才按排序位置一对一；否则宁可不配。
    if (audios.size == subtitles.size) {
        val remA = audios.filter { it.uri.toString() !in result }
        val remS = subtitles.filter { it.uri.toString() !in used }.sortedWith(byEpisodeOrder)
        // Leftover audios keep input order and leftover subtitles are sorted; getOrNull stops at
        // the end of the subtitle list.
        remA.forEachIndexed { i, a -> takeMatch(result, used, a, remS.getOrNull(i) ?: return@forEachIndexed) }
    }
    return result
}

private fun takeMatch(
    result: HashMap<String, DocumentFile>,
    used: HashSet<String>,
    audio: DocumentFile,
    sub: DocumentFile,
) {
    result[audio.uri.toString()] = sub
    used.add(sub.uri.toString())
}
