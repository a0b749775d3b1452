package com.brarinex.app.ui.screens

import com.brarinex.app.data.repository.SerializableThemeConfig
import com.brarinex.app.ui.components.ThemeEditor

// 绑定 editor 的 apply 引用，供接收 ((SerializableThemeConfig) -> SerializableThemeConfig) -> Unit 回调的区块使用
internal fun applyConfigRef(editor: ThemeEditor): ((SerializableThemeConfig) -> SerializableThemeConfig) -> Unit =
    { fn -> editor.edit(fn) }
