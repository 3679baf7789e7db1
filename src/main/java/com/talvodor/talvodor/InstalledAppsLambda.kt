/*
 * Runs one of two jobs chosen by classId: 0 lists installed applications as maps sorted by label,
 * and any other id writes includeSystem into a preferences object under the key passed as owner.
 * What owner must be changes with classId, so it has to be built with the matching type.
 */
package com.talvodor.talvodor

import android.content.pm.ApplicationInfo
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

class InstalledAppsLambda(private val owner: Any, private val includeSystem: Boolean, private val classId: Int) {
  fun invokeSuspend(
    preferences: Any?,
    unused: Any?
  ): Any? {
    when (classId) {
      0 -> {
        val activity = owner as MainActivity
        val pm = activity.packageManager
        val apps = pm.getInstalledApplications(0)
        val filtered = ArrayList<ApplicationInfo>()
        for (ai in apps) {
          val isSystem = (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0
          // With includeSystem false, apps carrying FLAG_SYSTEM are dropped; with true, every
          // installed app is kept.
          if (!includeSystem && isSystem) continue
          filtered.add(ai)
        }
        val mapped = filtered.map { ai ->
          val appName = pm.getApplicationLabel(ai).toString()
          // An icon that fails to load or encode becomes a null iconBase64 instead of failing the
          // whole list.
          val iconBase64: String? = try {
            val drawable = pm.getApplicationIcon(ai.packageName)
            activity.drawableToBase64(drawable)
          } catch (_: Throwable) {
            null
          }
          mapOf(
            "packageName" to ai.packageName,
            "appName" to appName,
            "isSystem" to ((ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0),
            "iconBase64" to iconBase64
          )
        }
        return mapped.sortedWith(AppNameComparator())
      }
      else -> {
        val prefs = preferences as MutablePreferences
        prefs[owner as Preferences.Key<Any?>] = includeSystem
        return Unit
      }
    }
  }
}
