/*
 * Declares the one Preferences DataStore, stored under webdav_preferences, that holds the WebDAV
 * connection settings.
 */
package com.brarinex.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.webDavDataStore: DataStore<Preferences> by preferencesDataStore(name = "webdav_preferences")
