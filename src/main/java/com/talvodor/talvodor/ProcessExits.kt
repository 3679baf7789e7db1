/*
 * Reports why this app's recent processes ended (ApplicationExitInfo, API 30+), newest first.
 */
package com.talvodor.talvodor

import android.app.ActivityManager
import android.content.Context
import android.os.Build

object ProcessExits {
    fun recent(context: Context): List<Map<String, Any?>> {
        // ApplicationExitInfo exists only from API 30 (R), so older devices get an empty list
        // instead of a call to a missing method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        // A missing ActivityManager also yields an empty list.
        val am = context.getSystemService(ActivityManager::class.java) ?: return emptyList()
        // pid 0 asks for exits of any process of this package, capped at 16 records, each
        // flattened into a map of plain values.
        return am.getHistoricalProcessExitReasons(context.packageName, 0, 16).map {
            mapOf(
                "pid" to it.pid,
                "processName" to it.processName,
                "reason" to it.reason,
                "status" to it.status,
                "importance" to it.importance,
                "timestamp" to it.timestamp,
                "pss" to it.pss,
                "rss" to it.rss,
                "description" to it.description,
            )
        }
    }
}
