/*
 * Draws the speech-model part of the settings screen in three blocks: Vosk, Whisper with its
 * environment check, and a row for each entry in LOCAL_ASR_MODEL_DOWNLOADS. The caller supplies
 * all state, file-picker launchers and the coroutine scope. Import buttons only open the pickers,
 * and what happens to the chosen file is up to those launchers. Remove and download actions run as
 * coroutines on the shared scope and receive `status`. Labels and remove buttons read
 * aiSettings.value, so they update whenever that State changes.
 */
package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.AiSettings
import com.brarinex.app.subtitle.LocalAsrEngine
import com.brarinex.app.subtitle.WhisperEnvironment
import com.brarinex.app.ui.components.SectionLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class holds only what invoke() needs. `status` is MutableState<in String>, so any state that
 * accepts a String can be passed in.
 */
internal class SettingsSpeechModelsContent(
    private val whisperReport: WhisperEnvironment.Report,
    private val aiSettings: State<AiSettings>,
    private val voskModelLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val status: MutableState<in String>,
    private val whisperModelLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val extraLocalModelLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val extraModelImportTarget: MutableState<LocalAsrEngine?>,
) {
    /**
     * As an invoke operator, a caller runs an instance like a function call inside its own
     * composable.
     */
    @Composable
    operator fun invoke() {
        SectionLabel("Vosk")
        // The model name shows only when voskReady is true. Otherwise a fixed not-imported label
        // is shown.
        Text(
            if (aiSettings.value.voskReady) {
                "Vosk：${aiSettings.value.voskModelName}"
            } else {
                "Vosk：尚未导入"
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // remember keyed on the launcher keeps one click lambda across recompositions and
            // rebuilds it only when the launcher instance changes.
            Button(
                onClick = remember(voskModelLauncher) {
                    {
                        voskModelLauncher.launch(
                            arrayOf("application/zip", "application/octet-stream", "*/*"),
                        )
                    }
                },
            ) {
                SettingsVoskButtonLabel(aiSettings)
            }
            // The remove button exists only while a Vosk model is ready, so a removal cannot start
            // when there is nothing to remove.
            if (aiSettings.value.voskReady) {
                OutlinedButton(
                    onClick = remember(scope, container) {
                        {
                            // The removal runs in a coroutine on the caller's scope, so the click
                            // handler returns at once.
                            scope.launch {
                                removeVoskModel(container, status)
                            }
                        }
                    },
                ) {
                    Text(text = "移除")
                }
            }
        }
        Text(
            "下载：alphacephei.com/vosk/models",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        SectionLabel("Whisper")
        Text(
            if (aiSettings.value.whisperReady) {
                "Whisper：${aiSettings.value.whisperModelName}"
            } else {
                "Whisper：尚未导入"
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        // The summary line is drawn in the primary color when the report is ready and in the error
        // color when it is not.
        Text(
            whisperReport.statusLine,
            color = if (whisperReport.isReady) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.error
            },
            style = MaterialTheme.typography.bodySmall,
        )
        // Each check step gets its own line. Failed steps use the error color, so the failing
        // check stands out.
        whisperReport.steps.forEach { step ->
            Text(
                "${step.label}：${step.detail}",
                color = if (step.ok) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.error
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = remember(whisperModelLauncher) {
                    {
                        whisperModelLauncher.launch(arrayOf("application/octet-stream", "*/*"))
                    }
                },
            ) {
                SettingsWhisperButtonLabel(aiSettings)
            }
            // As with Vosk, removal is offered only while whisperReady is true.
            if (aiSettings.value.whisperReady) {
                OutlinedButton(
                    onClick = remember(scope, container) {
                        {
                            scope.launch {
                                removeWhisperModel(container, status)
                            }
                        }
                    },
                ) {
                    Text(text = "移除")
                }
            }
        }
        Text(
            "下载：huggingface.co/ggerganov/whisper.cpp（ggml-*.bin / *.gguf）",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        SectionLabel("更多本地字幕模型")
        // For each listed engine, extraLocalModel(info.id) looks up the stored name and ready flag
        // that the row displays.
        LOCAL_ASR_MODEL_DOWNLOADS.forEach { info ->
            val model = aiSettings.value.extraLocalModel(info.id)
            ExtraLocalModelRow(
                info = info,
                name = model.name,
                ready = model.ready,
                onImport = remember(info, extraLocalModelLauncher) {
                    {
                        // Remember which engine the picked file is meant for
                        extraModelImportTarget.value = info
                        // The target must be set before the launch, because every import row
                        // shares this one state. Each click overwrites it, so only the most recent
                        // choice stands.
                        extraLocalModelLauncher.launch(
                            arrayOf("application/zip", "application/octet-stream", "*/*"),
                        )
                    }
                },
                onDownload = remember(scope, container, info) {
                    {
                        scope.launch {
                            // The download action does not fetch anything here. It hands the entry
                            // and `status` to a helper inside a coroutine.
                            showExtraLocalModelDownloadHint(container, info, status)
                        }
                    }
                },
                onRemove = remember(scope, container, info) {
                    {
                        scope.launch { removeExtraLocalModel(container, info, status) }
                    }
                },
            )
        }
        // The footer lists which engines run through sherpa-onnx and states that an imported
        // package needs the matching ONNX files plus tokens.txt.
        Text(
            "SenseVoice、FunASR(SenseVoice)、Paraformer、Moonshine 使用 sherpa-onnx ONNX 模型包在安卓本地识别；导入的包需要包含对应 ONNX 文件与 tokens.txt。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
