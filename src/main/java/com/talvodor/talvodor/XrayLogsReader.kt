/*
 * Reads the tail of the core's log file, and falls back to the app's tagged logcat output when
 * that file yields nothing. It also polls VPN state in a loop while a coroutine scope stays
 * active. That loop emits a snapshot on each pass and uses shorter waits while the VPN is
 * starting.
 */
package com.talvodor.talvodor

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

import kotlin.ranges.coerceIn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class XrayLogsReader(
    private val activity: MainActivity,
    private val maxLines: Int
) {

    fun readLogs(): String {
        // For example, maxLines 10 keeps 50 lines, and 5000 keeps 2000.
        val tail = maxLines.coerceIn(50, 2000)
        val appLogs = runCatching {
            val file = File(activity.filesDir, "core_logs.txt")
            if (file.exists() && file.length() > 0L) {
                file.readLines().takeLast(tail).joinToString("\n")
            } else {
                ""
            }
        }.getOrDefault("")

        // Whitespace-only text counts as empty, so it also falls through to logcat.
        if (appLogs.isNotBlank()) {
            return appLogs
        }

        // Fall back to the app's own logcat tags when the core log file is empty
        return runCatching {
            // The -d flag dumps the buffer and exits, so the read loop below ends at end of
            // stream. The -s flag limits output to the two listed tags.
            val proc = ProcessBuilder("logcat", "-d", "-v", "time", "-s", "KEQDIS", "KEQDIS_XRAY")
                .redirectErrorStream(true)
                .start()

            val lines = ArrayList<String>()
            BufferedReader(InputStreamReader(proc.inputStream)).use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    lines.add(line)
                }
            }
            // Reading all output before waitFor keeps the process from stalling on a full output
            // pipe.
            proc.waitFor()
            lines.takeLast(tail).joinToString("\n")
        }.getOrElse { error ->
            "Unable to read core logs: ${error.message}"
        }
    }

    suspend fun pollStatus(scope: CoroutineScope) {
        while (scope.isActive) {
            activity.emitVpnSnapshot()
            // A missing binder or service gives null here, which takes the 1500 ms default.
            val status = activity.vpnServiceBinder?.service?.status
            // Poll interval depends on the current VPN state
            val delayMs = when (status) {
                VpnRunStatus.RUNNING -> 2000L
                VpnRunStatus.STARTING -> 500L
                else -> 1500L
            }
            // delay suspends and is cancellable, so cancelling the scope ends the loop here as
            // well as at the isActive check.
            delay(delayMs)
        }
    }
}
