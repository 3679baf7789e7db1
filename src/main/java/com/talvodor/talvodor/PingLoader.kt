/*
 * Pings a fixed address and port with a millisecond timeout on the IO dispatcher. It then sends
 * the latency back through the result wrapper given at construction.
 */
package com.talvodor.talvodor

import com.mr.flutter.plugin.filepicker.MethodResultWrapper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PingLoader(
    private val result: MethodResultWrapper,
    private val address: String,
    private val port: Int,
    private val timeoutMs: Int
) {

    suspend fun run() {
        val latency = withContext(Dispatchers.IO) {
            probeConnectLatency(address, port, timeoutMs)
        }
        result.success(latency)
    }
}
