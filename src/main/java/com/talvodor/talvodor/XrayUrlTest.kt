/*
 * Exposes the single URL and speed tests to Flutter. Each runs its payload on the IO dispatcher,
 * then replies on the method channel with a flat map of the result fields.
 */
package com.talvodor.talvodor

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.xrayUrlTest(
    result: MethodChannel.Result,
    xrayConfig: String,
    socksPort: Int,
    testUrl: String,
    timeoutMs: Int,
) {
    // The payload catches its own errors, so this always reaches result.success. withContext
    // returns to the caller's dispatcher before the reply is sent.
    val r = withContext(Dispatchers.IO) {
        xrayUrlTestPayload(xrayConfig, socksPort, testUrl, timeoutMs)
    }
    // Fields that are null on failure, such as latencyMs, are sent as null values.
    result.success(
        mapOf(
            "success" to r.success,
            "latencyMs" to r.latencyMs,
            "error" to r.error,
            "httpStatus" to r.httpStatus,
        )
    )
}

internal suspend fun MainActivity.xraySpeedTest(
    result: MethodChannel.Result,
    xrayConfig: String,
    socksPort: Int,
    testUrl: String,
    timeoutMs: Int,
) {
    val r = withContext(Dispatchers.IO) {
        xraySpeedTestPayload(xrayConfig, socksPort, testUrl, timeoutMs)
    }
    result.success(
        mapOf(
            "success" to r.success,
            "kbps" to r.kbps,
            "error" to r.error,
        )
    )
}
