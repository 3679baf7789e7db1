/*
 * Runs a batch URL test off the main thread and answers Flutter with one map per tested item.
 */
package com.talvodor.talvodor

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.xrayUrlTestBatch(
    result: MethodChannel.Result,
    core: String,
    rawItems: List<Map<String, Any?>>,
    socksPort: Int,
    testUrl: String,
    timeoutMs: Int,
    keepAlive: Boolean,
) {
    val results = withContext(Dispatchers.IO) {
        xrayUrlTestBatchPayload(
            core = core,
            socksPort = socksPort,
            rawItems = rawItems,
            testUrl = testUrl,
            timeoutMs = timeoutMs,
            keepAlive = keepAlive,
        )
    }
    // An empty list is sent both when every item was dropped and when the batch threw, because the
    // payload returns an empty list in both cases.
    result.success(
        results.map {
            // The id lets the caller match each result to its input, since dropped items leave no
            // entry.
            mapOf(
                "id" to it.id,
                "success" to it.result.success,
                "latencyMs" to it.result.latencyMs,
                "error" to it.result.error,
                "httpStatus" to it.result.httpStatus,
            )
        }
    )
}
