/*
 * Converts raw probe maps into MultiProbe entries, chooses the config text for the selected core,
 * and passes both to the batch prober together with the activity's directories, returning one
 * BatchResult per probe the prober reports.
 */
package com.talvodor.talvodor

import android.util.Log

/**
 * Thin adapter: parses the probe list (entries without a string id or a positive
 * port are skipped) and delegates the real work to [EphemeralXrayPing.urlTestMulti].
 * Any failure is logged and yields an empty list.
 */
fun xrayUrlTestMultiPayload(
    rawProbes: List<Map<String, Any?>>,
    core: String,
    config: String,
    activity: MainActivity,
    testUrl: String,
    timeoutMs: Int,
    keepAlive: Boolean,
    concurrency: Int,
    onEach: (Any?) -> Unit,
): List<EphemeralXrayPing.BatchResult> {
    return try {
        val probes = rawProbes.mapNotNull { m ->
            val id = m["id"] as? String ?: return@mapNotNull null
            // Any Number is accepted, so 8080, 8080L and 8080.0 all become port 8080, while a port
            // sent as a string is skipped.
            val port = (m["port"] as? Number)?.toInt() ?: return@mapNotNull null
            if (port <= 0) null else EphemeralXrayPing.MultiProbe(id, port)
        }
        // For "mihomo" the config is rewritten with DNS servers collected from the device's
        // physical networks; every other core receives the config unchanged.
        val effectiveConfig = when (core) {
            "mihomo" -> {
                mihomoConfigWithPhysicalDns(
                    config,
                    KeqdisVpnService.collectPhysicalDnsServers(activity)
                )
            }
            else -> config
        }
        // The files directory is used both as filesDir and, as an absolute path, as the base for
        // temporary files.
        EphemeralXrayPing.urlTestMulti(
            nativeLibraryDir = activity.applicationInfo.nativeLibraryDir,
            filesDir = activity.filesDir,
            tempBaseDir = activity.filesDir.absolutePath,
            configContent = effectiveConfig,
            probes = probes,
            testUrl = testUrl,
            timeoutMs = timeoutMs,
            keepAlive = keepAlive,
            concurrency = concurrency,
            core = core,
            onEach = onEach
        )
    } catch (e: Throwable) {
        // Only the exception message is logged, with no stack trace, and a null message appears as
        // "null".
        val msg = "xrayUrlTestMulti failed: ${e.message}"
        Log.e("KEQDIS", msg)
        NativeLog.append("ERROR", "KEQDIS", msg, null)
        emptyList()
    }
}
