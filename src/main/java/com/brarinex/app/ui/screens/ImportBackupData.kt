/*
 * Imports a backup package from the picked URI, using the checked sections and the chosen import
 * mode, then turns the result into a status message.
 */
package com.brarinex.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.brarinex.app.data.AppContainer
import com.brarinex.app.data.repository.ImportMode

suspend fun importBackupData(
    container: AppContainer,
    uri: Uri,
    exportChecks: SnapshotStateMap<String, Boolean>,
    importMode: MutableState<ImportMode>,
    status: MutableState<String>,
) {
    // Any exception from the import is caught here and becomes a failure message, so nothing is
    // thrown to the caller.
    runCatching { container.exportRepository.importFrom(uri, exportChecks.toExportSelection(), importMode.value) }
        .onSuccess { r ->
            status.value =
                when {
                    // The unreadable case is tested before the no-data case, so a file that cannot
                    // be opened is never reported as empty.
                    !r.readable -> "无法读取该文件，请重新选择导出的数据包(.zip)"
                    !r.sawJson -> "这不是有效的数据包（文件里没有数据）"
                    else ->
                        "已${if (importMode.value == ImportMode.Overwrite) "覆盖" else "追加"}导入：" +
                            "主题 ${r.themes}、收藏 ${r.favorites}、标签 ${r.tags}、感想 ${r.notes}、记录 ${r.records}"
                }
        }
        .onFailure { status.value = "导入失败：${it.message}" }
}
