/*
 * Loads the installed-app list on the IO dispatcher and returns it through a method result. It
 * also forwards a flag and a string set to a deferred request control's repeating-request update
 * and waits for that update. The third method stores a boolean under a caller-given key in the
 * plugin context's preferences DataStore. The three suspend methods share no state and can be
 * called in any order.
 */
package com.talvodor.talvodor

import androidx.camera.camera2.impl.DeferredUseCaseCameraRequestControl
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit

import com.mr.flutter.plugin.filepicker.MethodResultWrapper

import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import io.flutter.plugins.sharedpreferences.sharedPreferencesDataStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InstalledAppsLoader {

    suspend fun loadApps(activity: MainActivity, includeSystem: Boolean, result: MethodResultWrapper) {
        val apps = withContext(Dispatchers.IO) {
            InstalledAppsLambda(activity, includeSystem, 0).invokeSuspend(null, null)
        }
        // success runs only after withContext returns, so it runs back on the caller's dispatcher
        // rather than on IO.
        result.success(apps)
    }

    suspend fun updateRepeating(
        control: DeferredUseCaseCameraRequestControl,
        includeSystem: Boolean,
        set: Set<String>
    ) = control.getOrCreateImpl().updateRepeatingRequestAsync(includeSystem, set).await()

    suspend fun savePreference(
        plugin: SharedPreferencesPlugin,
        key: String,
        includeSystem: Boolean
    ) {
        val prefsKey = booleanPreferencesKey(key)
        val context = plugin.context
        val store = context.sharedPreferencesDataStore
        store.edit { preferences ->
            preferences[prefsKey] = includeSystem
        }
    }
}
