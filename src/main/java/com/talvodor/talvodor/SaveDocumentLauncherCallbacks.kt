/*
 * Helpers for saving a picked document, writing a session file, reporting ping results and setting
 * a preference; writeDocument tries three write routes in turn and stops at the first that works.
 */
package com.talvodor.talvodor

import android.net.Uri
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import java.io.File
import java.io.FileOutputStream

internal fun MainActivity.writeDocument(uri: Uri, bytes: ByteArray) {
    // The first route truncates while writing ("wt"); if the provider refuses that mode, the
    // result is null and the next route runs.
    val wroteViaStream = (try { contentResolver.openOutputStream(uri, "wt") } catch (_: Exception) { null })
        ?.use { it.write(bytes); true } ?: false
    // writeThroughProvider is tried next; if it throws, that counts as false.
    if (wroteViaStream || runCatching { writeThroughProvider(uri, bytes) }.getOrDefault(false)) {
        return
    }
    // Plain "w" is the last route; if no stream is available here, it throws
    // IllegalStateException.
    contentResolver.openOutputStream(uri, "w")?.use { out ->
        out.write(bytes)
        // Drop any stale tail if the provider only supports trunc-less "w".
        runCatching { (out as? FileOutputStream)?.channel?.truncate(bytes.size.toLong()) }
    } ?: error("No output stream for $uri")
}

internal fun writeSessionFile(sessionPath: String, body: String): Result<File> = runCatching {
    // Failures are returned in the Result rather than thrown.
    File(File(sessionPath).parentFile, "mihomo_session_run.yaml").apply { writeText(body) }
}

internal fun notifyPingProgress(activity: MainActivity, batch: String, result: EphemeralXrayPing.BatchResult) {
    // Dropped when no ping-progress listener is attached.
    activity.pingProgressSink?.success(
        mapOf(
            "batch" to batch,
            "id" to result.id,
            "success" to result.result.success,
            "latencyMs" to result.result.latencyMs,
            "error" to result.result.error,
            "httpStatus" to result.result.httpStatus,
        ),
    )
}

private fun setPreference(
    prefs: MutablePreferences,
    key: Preferences.Key<String>,
    value: String,
) {
    prefs[key] = value
}
