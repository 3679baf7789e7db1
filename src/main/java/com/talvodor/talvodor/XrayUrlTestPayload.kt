/*
 * Wraps the ephemeral ping runner for the main activity. Both functions pass the app's native
 * library directory and files directory along with the caller's config and port. Any thrown error
 * becomes a failed result instead of propagating.
 */
package com.talvodor.talvodor

import kotlin.concurrent.withLock

internal suspend fun MainActivity.xrayUrlTestPayload(
    xrayConfig: String,
    socksPort: Int,
    testUrl: String,
    timeoutMs: Int,
): EphemeralXrayPing.Result {
    return try {
        EphemeralXrayPing.runSingle(
            nativeLibDir = applicationInfo.nativeLibraryDir,
            internalRoot = filesDir,
            filesPathForCd = filesDir.absolutePath,
            xrayConfig = xrayConfig,
            socksPort = socksPort,
            testUrl = testUrl,
            timeoutMs = timeoutMs,
            null,
            true,
            coreMode = "xray",
        )
    } catch (t: Throwable) {
        // Any Throwable becomes a failed result, including coroutine cancellation. A null message
        // falls back to a fixed text, so error is never null on this path.
        EphemeralXrayPing.Result(false, null, t.message ?: "url test failed", null)
    }
}

internal suspend fun MainActivity.xraySpeedTestPayload(
    xrayConfig: String,
    socksPort: Int,
    testUrl: String,
    timeoutMs: Int,
): EphemeralXrayPing.SpeedResult {
    return try {
        // The speed run holds EphemeralXrayPing.lock for its whole duration, so concurrent speed
        // tests through this function run one after another. The URL test above does not take that
        // lock here.
        EphemeralXrayPing.lock.withLock {
            EphemeralXrayPing.runSpeedSingle(
                nativeLibDir = applicationInfo.nativeLibraryDir,
                internalRoot = filesDir,
                filesPathForCd = filesDir.absolutePath,
                xrayConfig = xrayConfig,
                socksPort = socksPort,
                downloadUrl = testUrl,
                timeoutMs = timeoutMs,
                null,
                coreMode = "xray",
            )
        }
    } catch (t: Throwable) {
        EphemeralXrayPing.SpeedResult(false, null, t.message ?: "speed test failed")
    }
}

/**
 * Speed-tests the items one after another, each under EphemeralXrayPing.lock, and answers one map
 * per item that has a string id and a non-blank xrayConfig; other items are dropped.
 */
internal fun MainActivity.xraySpeedTestBatchPayload(
    core: String,
    rawItems: List<Map<String, Any?>>,
    socksPort: Int,
    downloadUrl: String,
    timeoutMs: Int,
): List<Map<String, Any?>> = rawItems.mapNotNull { item ->
    val id = item["id"] as? String ?: return@mapNotNull null
    val config = (item["xrayConfig"] as? String)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
    val r = EphemeralXrayPing.lock.withLock {
        EphemeralXrayPing.runSpeedSingle(
            applicationInfo.nativeLibraryDir, filesDir, filesDir.absolutePath,
            config, socksPort, downloadUrl, timeoutMs, null, core,
        )
    }
    mapOf("id" to id, "success" to r.success, "kbps" to r.kbps, "error" to r.error)
}
