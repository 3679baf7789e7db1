/*
 * Runs one stop-time action chosen by kind. CLOSE_FGS, or any unknown kind, removes the foreground
 * notification. The other kinds send a bearer-authorised request to mihomo's controller on
 * 127.0.0.1. Callers must cast the Any result themselves: a Boolean for controller calls, and a
 * Result from runCatching for notification removal.
 */
package com.talvodor.talvodor

import android.app.Service
import java.net.HttpURLConnection
import java.net.URL

// Work done on the stop path: removing the foreground notification or calling
// mihomo's controller.
class StopVpnStep(private val service: KeqdisVpnService, private val kind: Int) {
    companion object {
        const val CLOSE_FGS = 0
        const val DROP_CONNECTIONS = 1
        const val FLUSH_DNS = 2
    }

    // Controller calls yield a Boolean; removing the notification yields its Result.
    operator fun invoke(): Any = when (kind) {
        DROP_CONNECTIONS -> mihomoRequest("DELETE", "/connections")
        FLUSH_DNS -> mihomoRequest("POST", "/cache/dns/flush")
        else -> runCatching { service.stopForeground(Service.STOP_FOREGROUND_REMOVE) }
    }

    // Best-effort REST call to mihomo's controller: false without credentials,
    // on any failure or on a non-2xx response.
    private fun mihomoRequest(method: String, path: String): Boolean {
        // Without credentials no connection is opened and the call returns false.
        val (port, secret) = service.mihomoApiCredentials() ?: return false
        return runCatching {
            val conn = (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).apply {
                requestMethod = method
                setRequestProperty("Authorization", "Bearer $secret")
                // Each timeout is 1.5 s, so an unresponsive controller delays the stop by about 3
                // s at most.
                connectTimeout = 1500
                readTimeout = 1500
            }
            try {
                // Reading responseCode sends the request, so a 204 yields true and a 401 yields
                // false.
                conn.responseCode in 200..299
            } finally {
                // Runs even when reading the code throws, and getOrDefault then turns that
                // exception into false.
                conn.disconnect()
            }
        }.getOrDefault(false)
    }
}
