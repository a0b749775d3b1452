package com.brarinex.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.brarinex.app.subtitle.LocalAsrEngines

/**
 * Keep this delegate top-level, because two DataStores on one file in a process conflict.
 */
private val Context.aiDataStore: DataStore<Preferences> by preferencesDataStore(name = "ai_preferences")

/** 额外本地识别模型的 id 列表。 */
private val extraLocalModelIds: List<String> = LocalAsrEngines.extraModelIds
