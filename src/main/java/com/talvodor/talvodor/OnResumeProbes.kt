/*
 * Small resume-time helpers: suspending delays, a deferred native core call and a quick loopback
 * port check.
 */
package com.talvodor.talvodor

import java.net.InetSocketAddress
import kotlinx.coroutines.delay

suspend fun avoidEfficiencyCoresAfterDelay()
{
    // Suspends for one second without blocking the thread before the native call.
    delay(1000)
    NativeHelper.avoidEfficiencyCores()
}

suspend fun delayThreeSeconds() {
    delay(3000)
}

/** True if 127.0.0.1:[port] accepts a TCP connection within 300 ms; any error counts as false. */
fun probeLocalPort(port: Int): Boolean = try {
    java.net.Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300) }
    true
} catch (_: Exception) { false }

/**
 * Zero and negatives both give false.
 */
fun isPositive(value: Int): Boolean = value > 0
