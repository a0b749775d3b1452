/*
 * Keeps a library of audio works, tracks, subtitle lines, categories and a play queue in the
 * database, mostly by passing calls through to two DAOs. Importing a folder tree walks directories
 * breadth-first. Each directory that directly holds audio becomes one work with ordered tracks,
 * matched subtitles, a cover and attachments. Subtitle text is parsed and annotated on a
 * background dispatcher before its lines replace a track's stored lines. The file-level helpers
 * classify files by extension or MIME type and pair audio with subtitles by name, episode number
 * or position.
 */
package com.brarinex.app.data.repository

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import com.brarinex.app.data.asset.AssetStore
import com.brarinex.app.data.db.CategoryEntity
import com.brarinex.app.data.db.DramDatabase
import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.data.db.PlayQueueEntity
import com.brarinex.app.data.db.SubtitleFileEntity
import com.brarinex.app.data.db.SubtitleLineEntity
import com.brarinex.app.data.db.TrackEntity
import com.brarinex.app.data.db.WorkAttachmentEntity
import com.brarinex.app.subtitle.JapaneseAnnotator
import com.brarinex.app.subtitle.SubtitleParserFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * 作品库：作品、音轨、字幕、分类、播放队列。导入的文件只记 URI（封面/背景图复制进 [AssetStore]）。
 */
class DramaRepository(
    private val context: Context,
    db: DramDatabase,
    private val assetStore: AssetStore,
) {
    val dramaDao = db.dramaDao()
    val subtitleDao = db.subtitleDao()
    internal val contentResolver: ContentResolver = context.contentResolver

    fun observeWorks(): Flow<List<DramaWorkEntity>> = dramaDao.observeWorks()
    fun observeWork(id: Long): Flow<DramaWorkEntity?> = dramaDao.observeWork(id)
    fun observeTracksForWork(workId: Long): Flow<List<TrackEntity>> = dramaDao.observeTracksForWork(workId)
    fun observeFirstTrackIds(): Flow<Map<Long, Long>> = WorkFirstTrackIdsFlow(dramaDao.observeFirstTrackIds())
    fun observeAttachments(workId: Long): Flow<List<WorkAttachmentEntity>> = dramaDao.observeAttachments(workId)
    fun observeSubtitles(trackId: Long): Flow<List<SubtitleLineEntity>> =
        SubtitleLinesFlow(subtitleDao.observeSubtitles(trackId), this, trackId)
    fun observeCategories(): Flow<List<CategoryEntity>> = dramaDao.observeCategories()
    fun observeQueue(): Flow<List<PlayQueueEntity>> = dramaDao.observeQueue()

    /** 文件显示名；查不到时取 URI 最后一段。 */
    internal fun queryDisplayName(uri: Uri): String? =
        runCatching {
            // A failed or empty query, or an exception, falls through to the URI's last path
            // segment cut after its final slash, so a segment like a/b/01.mp3 yields 01.mp3.
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/')

    /** 时长（毫秒）与艺术家（作 CV）；读不出时为 0 / null。 */
    internal suspend fun probeAudio(uri: Uri): Pair<Long, String?> = withContext(Dispatchers.IO) {
        // A new retriever is made for each call, and the finally block releases it; runCatching
        // keeps a failing release from replacing the result.
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            // A missing or non-numeric duration becomes 0.
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            // A blank artist becomes null, so callers using firstNotNullOfOrNull pass over it.
            duration to retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            // Any read failure yields (0, null), so one unreadable file does not stop a folder
            // import.
            0L to null
        } finally {
            runCatching { retriever.release() }
        }
    }

    /** 解析字幕文本、生成注音，作为音轨的新字幕文件保存（替换该音轨原有的行）；返回行数。 */
    internal suspend fun saveSubtitle(trackId: Long, fileName: String, rawContent: String): Int {
        // Parsing and annotation run on the Default dispatcher, and lineIndex is the cue's
        // position in the parser output.
        val lines = withContext(Dispatchers.Default) {
            val (format, parser) = SubtitleParserFactory.forContent(fileName, rawContent)
            parser.parse(rawContent).mapIndexed { i, cue ->
                val annotation = JapaneseAnnotator.annotate(cue.text)
                SubtitleLineEntity(
                    trackId = trackId, lineIndex = i, text = cue.text,
                    startMillis = cue.startMillis, endMillis = cue.endMillis, sourceFormat = format.name,
                    rubyJson = annotation.rubyJson, romaji = annotation.romaji,
                )
            }
        }
        // Parsing finishes before this delete, so content that fails to parse leaves the track's
        // old lines untouched. The delete itself makes a re-import replace lines rather than
        // append them.
        subtitleDao.deleteForTrack(trackId)
        subtitleDao.addFileForTrack(SubtitleFileEntity(trackId = trackId, name = fileName), lines)
        // The count is taken from the parsed list, so it can be 0 while a file record is still
        // saved.
        return lines.size
    }

    /** 导入用户选的文件夹树（OpenDocumentTree 的 URI）；返回新建的作品数。 */
    suspend fun importFolder(treeUri: Uri): Int {
        // A persisted read grant lets the stored document URIs be reopened later; if taking it
        // fails, the import still runs on the current grant.
        runCatching { contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        // A tree URI that gives no DocumentFile imports nothing and returns 0.
        return importFolder(DocumentFile.fromTreeUri(context, treeUri) ?: return 0)
    }

    /** 每个直接含音频的目录成为一部作品：音轨按集号排序，配上字幕，第一张图作封面，其余文件作附件。 */
    suspend fun importFolder(root: DocumentFile): Int = withContext(Dispatchers.IO) {
        // New works are placed after the highest existing sortOrder; an empty library starts at -1
        // + 1 = 0.
        var sortOrder = (dramaDao.getAllWorks().maxOfOrNull { it.sortOrder } ?: -1) + 1
        var works = 0
        // This is a breadth-first queue, so every directory is visited once and yields at most one
        // work.
        val pending = ArrayDeque(listOf(root))
        while (pending.isNotEmpty()) {
            val dir = pending.removeFirst()
            val files = dir.listFiles().toList()
            pending.addAll(files.filter { it.isDirectory })
            val audios = files.filter { it.isAudioDoc() }.sortedWith(byEpisodeOrder)
            // A directory without audio creates no work, but its subdirectories are already
            // queued.
            if (audios.isEmpty()) continue
            val matches = matchSubtitlesToAudio(audios, subtitleFilesFor(files))
            // Probes run one after another, and their indices match audios for the track loop
            // below.
            val probes = audios.map { probeAudio(it.uri) }
            // The first image by name becomes the cover; sortedBy puts a null name ahead of the
            // others.
            val cover = files.filter { it.isImageDoc() }.sortedBy { it.name }.firstOrNull()
            val workId = dramaDao.upsertWork(
                DramaWorkEntity(
                    title = dir.name ?: "未命名文件夹",
                    cv = probes.firstNotNullOfOrNull { it.second }.orEmpty(),
                    coverUri = cover?.uri?.toString(),
                    sortOrder = sortOrder++,
                ),
            )
            // sortOrder is the track's position in episode order, and the fallback title numbers
            // from 1.
            audios.forEachIndexed { i, audio ->
                val trackId = dramaDao.upsertTrack(
                    TrackEntity(
                        workId = workId,
                        title = audio.name?.substringBeforeLast('.') ?: "音轨 ${i + 1}",
                        cv = probes[i].second.orEmpty(),
                        audioUri = audio.uri.toString(),
                        durationMillis = probes[i].first,
                        sortOrder = i,
                    ),
                )
                matches[audio.uri.toString()]?.let { importSubtitle(it, trackId) }
            }
            // Attachments include every non-directory whose name is neither audio nor subtitle by
            // extension, so images, the cover among them, are listed too. The filter also
            // guarantees that name is non-null.
            dramaDao.upsertAttachments(
                files.filter { !it.isDirectory && it.name?.isAttachmentFile() == true }.mapIndexed { i, f ->
                    WorkAttachmentEntity(workId = workId, name = f.name!!, uri = f.uri.toString(), type = f.name!!.attachmentType(), mimeType = f.type, sortOrder = i)
                },
            )
            // The count covers only directories that produced a work.
            works++
        }
        works
    }

    suspend fun addCategory(name: String): Long = dramaDao.upsertCategory(CategoryEntity(name = name))

    /** 先让引用它的作品变为未分类，再删分类。 */
    suspend fun deleteCategory(id: Long) {
        // Clearing the references first means no work is left pointing at a deleted category.
        dramaDao.clearCategoryFromWorks(id)
        dramaDao.deleteCategory(id)
    }

    suspend fun addToQueue(workId: Long, trackId: Long, title: String) {
        // The item goes after the current highest queue sortOrder.
        dramaDao.upsertQueueItem(
            PlayQueueEntity(workId = workId, trackId = trackId, title = title, sortOrder = dramaDao.maxQueueOrder() + 1),
        )
    }

    /** 与相邻项交换位置（delta = -1 前移，+1 后移）；到头时不动。 */
    suspend fun moveQueueItem(id: Long, delta: Int) {
        val queue = dramaDao.getQueue().toMutableList()
        // Example: for queue [A,B,C], moving C with delta -1 gives from=2 and to=1, producing
        // [A,C,B]. Orders are then rewritten to 0,1,2, and only rows whose order changed are
        // updated, which also closes gaps.
        val from = queue.indexOfFirst { it.id == id }
        val to = from + delta
        // An unknown id, or a move past either end, changes nothing.
        if (from < 0 || to !in queue.indices) return
        queue.add(to, queue.removeAt(from))
        queue.forEachIndexed { i, item -> if (item.sortOrder != i) dramaDao.updateQueueItem(item.copy(sortOrder = i)) }
    }

    suspend fun removeQueueItem(id: Long) = dramaDao.deleteQueueItem(id)

    suspend fun clearQueue() = dramaDao.clearQueue()

    /** 把选中的封面图复制进应用存储，返回存储路径。 */
    suspend fun importCover(uri: Uri): String = assetStore.importFromUri(uri, null, queryDisplayName(uri)).path

    suspend fun importPlayerBackground(uri: Uri): String? =
        runCatching { assetStore.importFromUri(uri, null, queryDisplayName(uri)).path }.getOrNull()

    suspend fun updateWorkPlayerBackground(workId: Long, uri: String?) = dramaDao.updateWorkPlayerBackground(workId, uri)

    suspend fun updateWorkPosition(id: Long, x: Float, y: Float) = dramaDao.updateWorkPosition(id, x, y)

    suspend fun updateWorkFullInfo(
        id: Long, title: String, cv: String, coverUri: String?, circle: String, description: String,
        linkUrl: String, categoryId: Long?, shelfShape: String,
    ) = dramaDao.updateWorkFullInfo(id, title, cv, coverUri, circle, description, linkUrl, categoryId, shelfShape)

    suspend fun updateTrack(trackId: Long, title: String, cv: String, coverUri: String?) =
        dramaDao.updateTrackInfo(trackId, title, cv, coverUri)

    suspend fun deleteTrack(id: Long) = dramaDao.deleteTrack(id)

    /** 音轨随作品级联删除；附件另删。 */
    suspend fun deleteWork(id: Long) {
        // Attachments are removed before the work itself.
        dramaDao.deleteAttachmentsForWork(id)
        dramaDao.deleteWork(id)
    }

    /** 新建一个名为 [name] 的文件夹作品，按所选顺序收进这些作品的全部音轨，再删掉原作品。 */
    suspend fun mergeWorksIntoFolder(ids: List<Long>, name: String) {
        // Ids with no stored work are skipped, and the order of ids sets the order of merged
        // tracks.
        val works = ids.mapNotNull { dramaDao.getWork(it) }
        if (works.isEmpty()) return
        // The new work takes the first non-null cover among the works and the smallest sortOrder,
        // so it sits where the earliest selected work was.
        val folderId = dramaDao.upsertWork(
            DramaWorkEntity(
                title = name.ifBlank { "新建文件夹" },
                coverUri = works.firstNotNullOfOrNull { it.coverUri },
                sortOrder = works.minOf { it.sortOrder },
            ),
        )
        // The counter runs across all works: works with 2 and 3 tracks give orders 0,1 and then
        // 2,3,4.
        var order = 0
        works.forEach { work ->
            dramaDao.getTracksForWork(work.id).forEach { dramaDao.updateTrack(it.copy(workId = folderId, sortOrder = order++)) }
            // Tracks are moved before the old work is deleted, so deleting it cannot take them
            // along; its attachments are deleted.
            deleteWork(work.id)
        }
    }

    /** 为全部字幕行重新生成注音；返回得到注音（日文）的行数。 */
    suspend fun reannotateAllSubtitles(): Int {
        withContext(Dispatchers.Default) { updateSubtitles(subtitleDao.getAllSubtitles()) }
        // All lines are read again after the update, and those with a non-null rubyJson are
        // counted.
        return subtitleDao.getAllSubtitles().count { it.rubyJson != null }
    }
}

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

/**
 * By default, \d in a Java regex matches only ASCII digits.
 */
private val DIGIT_RUN = Regex("\\d+")

/**
 * With no dot, the whole name is treated as the extension, so a file named "mp3" counts as audio.
 */
private fun String.isAudioFile(): Boolean =
    lowercase().substringAfterLast('.') in AUDIO_EXTS

private fun String.isImageFile(): Boolean =
    lowercase().substringAfterLast('.') in IMAGE_EXTS

private fun String.isSubtitleFile(): Boolean =
    lowercase().substringAfterLast('.') in SUBTITLE_EXTS

/**
 * Images and every other non-audio, non-subtitle name count as attachments.
 */
internal fun String.isAttachmentFile(): Boolean = !isAudioFile() && !isSubtitleFile()

/** 扫描树用：一个 DocumentFile 是不是音频（按扩展名或 MIME），目录不算。 */
internal fun DocumentFile.isAudioDoc(): Boolean {
    if (isDirectory) return false
    // Either the extension or an audio/ MIME type is enough; a null name and a null type give
    // false.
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
    // When the directory has its own subtitles, only subdirectories with subtitle-like names are
    // searched; otherwise every subdirectory is, one level deep only.
    val dirs = if (direct.isNotEmpty()) {
        files.filter { it.isDirectory && it.name?.isSubtitleDirectoryName() == true }
    } else {
        files.filter { it.isDirectory }
    }
    val nested = dirs.flatMap { dir ->
        dir.listFiles().filter { !it.isDirectory && it.name?.isSubtitleFile() == true }
    }
    // A file reached twice is kept once, keyed by URI.
    return (direct + nested).distinctBy { it.uri.toString() }
}

private fun String.isSubtitleDirectoryName(): Boolean {
    val n = lowercase()
    // These are substring checks, so a name such as "subway" also matches "sub".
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
    // A name without a dot is kept whole, and ".hidden" becomes an empty string; for example, "
    // Ep01.MP3" becomes "ep01".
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
    // Either list being empty gives an empty map.
    if (audios.isEmpty() || subtitles.isEmpty()) return emptyMap()
    val result = HashMap<String, DocumentFile>()
    // result is keyed by audio URI string and used by subtitle URI string, so each subtitle is
    // assigned at most once.
    val used = HashSet<String>()

    // 1) 同名（最可靠）：取第一个还没被用的同名字幕。
    for (a in audios) {
        val ab = baseName(a)
        // Empty base names are skipped so unnamed files do not pair with each other.
        if (ab.isEmpty()) continue
        val s = subtitles.firstOrNull { it.uri.toString() !in used && baseName(it) == ab }
        if (s != null) takeMatch(result, used, a, s)
    }

    // 2) 同集号：只有恰好一个未用字幕的集号相同时才配。
    for (a in audios) {
        if (result.containsKey(a.uri.toString())) continue
        // Audio with no digits is left to the positional pass.
        val n = episodeNumber(baseName(a)) ?: continue
        val cands = subtitles.filter { it.uri.toString() !in used && episodeNumber(baseName(it)) == n }
        // Two free candidates with the same number, such as 01.srt and 01.lrc, mean no match in
        // this pass.
        if (cands.size == 1) takeMatch(result, used, a, cands.first())
    }

    // 3) 剩下的：仅当音频与字幕总数相等时才按排序位置一对一；否则宁可不配。
    if (audios.size == subtitles.size) {
        val remA = audios.filter { it.uri.toString() !in result }
        // Remaining audio keeps the caller's episode order, and subtitles are sorted the same way
        // so positions line up.
        val remS = subtitles.filter { it.uri.toString() !in used }.sortedWith(byEpisodeOrder)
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
    // The audio is recorded as matched through its key in result.
    result[audio.uri.toString()] = sub
    used.add(sub.uri.toString())
}
