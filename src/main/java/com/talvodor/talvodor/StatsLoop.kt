/*
 * Samples this app's UID traffic counters once per second while the service is starting or
 * running, turning their deltas into running totals and per-second speeds. The shared tick counter
 * also schedules the memory snapshot, graded by memoryWatch, and the notification refresh.
 */
package com.talvodor.talvodor

import android.content.Context
import android.net.TrafficStats
import android.os.Debug
import android.os.PowerManager
import android.util.Log
import java.io.File
import kotlinx.coroutines.delay

/**
 * Per-second tick that reads TrafficStats into the totals and speeds. Every
 * 10 min logs a memory snapshot; while running and the screen is on, the
 * control notification is refreshed every 2nd tick.
 */
internal suspend fun KeqdisVpnService.statsLoop() {
    val uid = android.os.Process.myUid()
    // negative counters are clamped at 0
    var prevRx = (TrafficStats.getUidRxBytes(uid)).coerceAtLeast(0L)
    var prevTx = (TrafficStats.getUidTxBytes(uid)).coerceAtLeast(0L)
    // used to skip notification refreshes while the screen is off
    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager

    // Tested for the snapshot before the increment and for the refresh after it: snapshots fire at
    // notTick 5, 605, 1205, refreshes at 2, 4, 6.
    var notTick = 0
    // Status is checked only here, so a tick already past its delay still completes.
    while (status == VpnRunStatus.RUNNING || status == VpnRunStatus.STARTING) {
        delay(1000)
        val prevDown = prevRx
        val prevUp = prevTx
        // one slow tick every 10 min: a memory/health snapshot
        if (notTick % 600 == 5) {
            try {
                val info = Debug.MemoryInfo()
                Debug.getMemoryInfo(info)
                // MemoryInfo gives kB; multiplying by 1024 keeps every figure in bytes.
                val pss = info.totalPss * 1024L
                val graphics = info.getMemoryStat("summary.graphics")?.toLongOrNull()?.let { it * 1024 }
                val threads = KeqdisVpnService.procStatusValue("self", "Threads")
                val openFds = File("/proc/self/fd").list()?.size
                // Core RSS is read only for a positive xrayPid; otherwise the core shows as not
                // running.
                val coreRssKb = xrayPid.takeIf { it > 0 }
                    ?.let { KeqdisVpnService.procStatusValue(it.toString(), "VmRSS") }
                val graphicsPart = if (graphics != null) ", graphics " + megabytes(graphics) else ""
                val core = if (coreRssKb == null) "not running" else megabytes(coreRssKb * 1024)
                val line = "memory: pss " + megabytes(pss) +
                    " (java " + megabytes(info.dalvikPss * 1024L) +
                    ", native " + megabytes(info.nativePss * 1024L) + graphicsPart +
                    "), threads " + (threads ?: "?") +
                    ", open files " + (openFds ?: "?") +
                    ", core " + core
                // Non-empty alarms from memoryWatch turn the line into a warning with the alarms
                // appended.
                val alarms = memoryWatch.alarms(pss)
                if (alarms.isEmpty()) {
                    NativeLog.i("KEQDIS", line)
                } else {
                    val warn = line + "; " + alarms.joinToString(", ")
                    Log.w("KEQDIS", warn, null)
                    NativeLog.append("WARN", "KEQDIS", warn, null)
                }
            } catch (t: Throwable) {
                // a failing snapshot must not stop the stats loop
                Log.d("KEQDIS", "memory snapshot failed: ${t.message}")
            }
        }
        prevRx = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0L)
        prevTx = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0L)
        // A counter that went backwards, say from 5000 to 200, yields 0 for this tick rather than
        // a negative delta.
        val downDelta = if (prevRx >= prevDown) prevRx - prevDown else 0L
        val upDelta = if (prevTx >= prevUp) prevTx - prevUp else 0L
        downloadTotal.addAndGet(downDelta)
        uploadTotal.addAndGet(upDelta)
        // Speed is bytes over the last one-second tick: 3000 new bytes gives 3000.
        downloadSpeed.set(downDelta)
        uploadSpeed.set(upDelta)
        notTick++
        // every 2nd tick, and not at all while the screen is off
        if (status == VpnRunStatus.RUNNING && notTick % 2 == 0 &&
            pm.isInteractive) {
            // Reusing a fixed id replaces the previous control notification; failures are dropped
            // so the loop keeps running.
            try {
                notifyControl()
            } catch (_: Throwable) {
            }
        }
    }
}
