/*
 * Bridges a method call to the batch prober. The suspend function runs the payload on
 * Dispatchers.IO, waits for it, then replies once through the method result with plain maps.
 */
package com.talvodor.talvodor

import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the batch probe on the IO dispatcher, off the main thread, and returns the
 * results to [result] as a list of maps. [onEach] is handed on to the prober.
 */
suspend fun xrayUrlTestMulti(
    result: MethodResultWrapper,
    rawProbes: List<Map<String, Any?>>,
    core: String,
    config: String,
    activity: MainActivity,
    testUrl: String,
    timeoutMs: Int,
    keepAlive: Boolean,
    concurrency: Int,
    onEach: (Any?) -> Unit
) {
    // withContext suspends until the payload returns, and because the payload catches every
    // failure, an error still ends in success with an empty list.
    val results = withContext(Dispatchers.IO) {
        xrayUrlTestMultiPayload(
            rawProbes = rawProbes,
            core = core,
            config = config,
            activity = activity,
            testUrl = testUrl,
            timeoutMs = timeoutMs,
            keepAlive = keepAlive,
            concurrency = concurrency,
            onEach = onEach
        )
    }
    // These key names form the reply each caller receives, so renaming one changes the reply
    // format.
    result.success(results.map { r ->
        mapOf(
            "id" to r.id,
            "success" to r.result.success,
            "latencyMs" to r.result.latencyMs,
            "error" to r.result.error,
            "httpStatus" to r.result.httpStatus
        )
    })
}
