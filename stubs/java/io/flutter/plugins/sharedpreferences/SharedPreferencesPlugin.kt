/*
 * Stand-in for the shared_preferences plugin: the plugin object holds its context, and
 * sharedPreferencesDataStore is that context's preferences DataStore (the real androidx DataStore,
 * one per process and file).
 */
package io.flutter.plugins.sharedpreferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

class SharedPreferencesPlugin(val context: Context)

private var dataStore: DataStore<Preferences>? = null

val Context.sharedPreferencesDataStore: DataStore<Preferences>
    @Synchronized get() = dataStore ?: PreferenceDataStoreFactory.create {
        File(applicationContext.filesDir, "datastore/FlutterSharedPreferences.preferences_pb")
    }.also { dataStore = it }
