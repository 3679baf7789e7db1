/*
 * Reads Xray logs on the IO dispatcher and hands them to a channel result, and times TCP connects
 * to a host and port.
 */
package com.talvodor.talvodor

import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchXrayLogs(wrapper: MethodResultWrapper, maxLines: Int, activity: MainActivity) {
    // Read the logs off the main thread.
    wrapper.success(withContext(Dispatchers.IO) { XrayLogsReader(activity, maxLines).readLogs() })
}

/** Milliseconds taken to open a TCP connection to [host]:[port], or null if it fails. */
fun probeConnectLatency(host: String, port: Int, timeout: Int): Int? = runCatching {
    val start = System.currentTimeMillis()
    // Timing covers socket creation and connect; a timeout or any other exception makes
    // runCatching return null.
    Socket().use { s -> s.connect(InetSocketAddress(host, port), timeout) }
    (System.currentTimeMillis() - start).toInt()
}.getOrNull()
