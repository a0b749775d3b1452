/*
 * Runs speech recognition on a track on the IO dispatcher and stores the non-blank cues as the
 * track's subtitle lines. The provider setting picks the API client or a local engine. Each result
 * is renumbered into SubtitleCue, annotated with JapaneseAnnotator and written through the
 * subtitle DAO, and the number of lines is returned. isCancelled and onProgress are passed through
 * to the engine, and onProgress receives 1 only after saving.
 */
package com.brarinex.app.subtitle

import android.net.Uri
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.db.SubtitleFileEntity
import com.brarinex.app.data.db.SubtitleLineEntity
import com.brarinex.app.data.db.TrackEntity
import com.brarinex.app.model.SubtitleCue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * 识别音轨人声生成字幕：按 AI 设置走 API（AudioTranscriptionClient）或本地引擎（Vosk / Whisper /
 * sherpa-onnx），结果作为该音轨的「AutoAsr」字幕文件保存（替换该音轨原有的行）；返回行数。
 * 设置不全（API 缺地址/Key/模型、本地未导入模型）时抛出说明原因的异常；取消时不保存，返回 0。
 */
suspend fun recognizeTrackSubtitles(
    container: AppContainer,
    track: TrackEntity,
    isCancelled: () -> Boolean = { false },
    onProgress: (Float) -> Unit = {},
): Int = withContext(Dispatchers.IO) {
    // Reads one snapshot of the AI settings, so changes made during a run do not affect it.
    val ai = container.aiSettingsRepository.settings.first()
    val context = container.appContext
    val uri = Uri.parse(track.audioUri)
    val language = ai.asrLanguage
    // Only the exact value "Api" selects the remote client; every other value goes to a local
    // engine.
    val cues: List<SubtitleCue> = if (ai.recognitionProvider == "Api") {
        if (!ai.asrReady) error("API 识别未配置：请在 设置 → AI 字幕 / 翻译 → 字幕识别 填写 API 地址、Key 与模型")
        // The content provider's display name is preferred as the upload file name, with the track
        // title as the fallback.
        val fileName = container.dramaRepository.queryDisplayName(uri) ?: track.title
        AudioTranscriptionClient(ai.asrBaseUrl, ai.asrApiKey, ai.asrModel).transcribe(
            context, uri, fileName, context.contentResolver.getType(uri), language, ai.asrPrompt, isCancelled, onProgress,
        )
    } else {
        val engine = LocalAsrEngines.byId(ai.localRecognitionEngine)
        val modelPath = ai.localModelPath(engine.id)
        // Whisper is checked before the blank-path test, so it runs even without a path, while
        // Vosk and the sherpa-onnx fallback stop early without a model; each engine's cues are
        // renumbered from 0.
        when {
            // Whisper's environment check reports a missing model among its other steps.
            LocalAsrEngines.isWhisper(engine.id) ->
                WhisperTranscriber(context).transcribe(modelPath.orEmpty(), uri, language, ai.asrPrompt, isCancelled, onProgress)
                    .mapIndexed { i, c -> SubtitleCue(i, c.startMs, c.endMs, c.text) }
            modelPath.isNullOrBlank() ->
                error("尚未导入 ${engine.label} 模型：请在 设置 → AI 字幕 / 翻译 → 本地模型 导入（${engine.modelHint}）")
            LocalAsrEngines.isVosk(engine.id) ->
                VoskTranscriber(context).transcribe(modelPath, uri, ai.asrPrompt, isCancelled, onProgress)
                    .mapIndexed { i, c -> SubtitleCue(i, c.startMs, c.endMs, c.text) }
            else ->
                SherpaOnnxTranscriber(context).transcribe(engine.id, modelPath, uri, language, isCancelled, onProgress)
                    .mapIndexed { i, c -> SubtitleCue(i, c.startMs, c.endMs, c.text) }
        }
    }
    val texts = cues.filter { it.text.isNotBlank() }
    // A cancelled run, or one with only blank cues, saves nothing and returns 0, leaving existing
    // lines in place.
    if (isCancelled() || texts.isEmpty()) return@withContext 0
    // Line indices are renumbered after filtering, so they stay contiguous.
    val lines = texts.mapIndexed { i, cue ->
        val annotation = JapaneseAnnotator.annotate(cue.text)
        SubtitleLineEntity(
            trackId = track.id, lineIndex = i, text = cue.text, startMillis = cue.startMillis, endMillis = cue.endMillis,
            sourceFormat = "AutoAsr", rubyJson = annotation.rubyJson, romaji = annotation.romaji,
        )
    }
    val dao = container.dramaRepository.subtitleDao
    // The track's old lines are deleted before the new file is added, so this recognition replaces
    // them.
    dao.deleteForTrack(track.id)
    dao.addFileForTrack(SubtitleFileEntity(trackId = track.id, name = "${track.title}（识别）", source = "AutoAsr"), lines)
    // Files whose lines were just replaced: recount, and drop earlier recognitions left empty.
    dao.refreshSubtitleFileLineCounts()
    dao.deleteEmptyRecognizedSubtitleFiles()
    // Progress reaches 1 only once the lines are stored.
    onProgress(1f)
    lines.size
}
