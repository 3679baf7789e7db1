/*
 * Polls for the xray child process every 500 ms until it disappears, then takes the service's
 * operation lock and decides whether the exit needs handling. Recovery acts only while the service
 * is RUNNING or STARTING and only if the service's recorded xray pid still equals monitorPid. It
 * writes an explanation to the core log and clears the recorded pid. A running tunnel then tries a
 * revive; otherwise the service is marked ERROR and cleaned up, and its foreground notification
 * and receiver are removed. Cancellation ends the monitor silently, and any other exception is
 * only logged.
 */
package com.talvodor.talvodor

import android.app.Service
import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private const val TAG = "KEQDIS"

// Watches the xray child process and, if it exits without the app stopping it,
// either revives the core or tears the VPN down.
class XrayExitMonitor(
    private val pid: Int,
    private val service: KeqdisVpnService,
    // Compared with the service's current xray pid before any recovery is done.
    private val monitorPid: Int,
) {

    suspend operator fun invoke() {
        try {
            while (true) {
                // The /proc entry for a pid disappears once the process is gone, so an exit is
                // noticed within about half a second.
                if (!File("/proc/$pid").exists()) break
                delay(500)
            }
            Log.w(TAG, "[xray] pid=$pid exited", null)
            NativeLog.append("WARN", TAG, "[xray] pid=$pid exited", null)
                // Hold the operation lock for the whole recovery decision.
                service.opMutex.withLock {
                    recover()
                }
        } catch (e: CancellationException) {
            // Cancelled: nothing to report.
        } catch (e: Exception) {
            Log.w(TAG, "[xray] exit monitor failed", e)
            NativeLog.append("WARN", TAG, "[xray] exit monitor failed", e)
        }
    }

    private suspend fun recover() {
        // A stop the app started leaves the status outside RUNNING and STARTING, so that exit is
        // ignored here.
        if (service.status != VpnRunStatus.RUNNING && service.status != VpnRunStatus.STARTING) return
        // If a newer core has replaced this one, the pids differ and this stale monitor does
        // nothing.
        if (monitorPid != service.xrayPid) return
        service.appendCoreLog(
            "core process $pid is gone, and the app did not stop it",
            "a process killed from outside gets no chance to write a farewell, " +
                "so silence above this line is the symptom, not a missing log; " +
                "the usual killers are the child process limits of Android 12+ " +
                "and vendor battery savers",
        )
        // -1 records that no core is alive before any revive or cleanup runs.
        service.xrayPid = -1
        // A running tunnel first tries to restart the core in place.
        if (service.status == VpnRunStatus.RUNNING && service.reviveCore(pid)) return
        Log.w(TAG, "[xray] triggering full cleanup after unexpected exit", null)
        NativeLog.append("WARN", TAG, "[xray] triggering full cleanup after unexpected exit", null)
        // A tunnel still STARTING never gets a revive and falls through to here.
        service.setStatus(VpnRunStatus.ERROR, "Xray exited unexpectedly")
        service.cleanup()
        service.cleanupDone = true
        service.syncFlutterActiveHttpInbound(null)
        // Remove the foreground notification on the main thread; failures are ignored.
        withContext(Dispatchers.Main) {
            runCatching { service.stopForeground(Service.STOP_FOREGROUND_REMOVE) }
        }
        service.unregisterNotificationReceiver()
    }
}
