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
            core = null,
            stopAfter = true,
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
                core = null,
                coreMode = "xray",
            )
        }
    } catch (t: Throwable) {
        EphemeralXrayPing.SpeedResult(false, null, t.message ?: "speed test failed")
    }
}

/**
 * Speed-tests the configs one after another through [socksPort], each under
 * EphemeralXrayPing.lock, and answers one number per config in order: its speed, or -1 when the
 * probe failed. Errors are logged and answer an empty list.
 */
internal fun MainActivity.xraySpeedTestBatchPayload(
    core: String,
    configs: List<String>,
    socksPort: Int,
    downloadUrl: String,
    timeoutMs: Int,
): List<Int> = try {
    configs.map { config ->
        EphemeralXrayPing.lock.withLock {
            EphemeralXrayPing.runSpeedSingle(
                applicationInfo.nativeLibraryDir, filesDir, filesDir.absolutePath,
                config, socksPort, downloadUrl, timeoutMs, null, core,
            ).kbps ?: -1
        }
    }
} catch (t: Throwable) {
    NativeLog.e("KEQDIS", "xraySpeedTestBatch failed: ${t.message}")
    emptyList()
}
