/*
 * Runs a local socket server that answers each connection with a single line naming the owner of a
 * network connection. A daemon thread accepts connections and hands each one to a pool of four
 * threads. serve checks the peer's uid, reads one line, asks ownerOf and writes the answer back.
 * Counts and lookup times are gathered under the timings lock and logged every 500 answers and on
 * close.
 */
package com.talvodor.talvodor

import android.content.Context
import android.net.ConnectivityManager
import android.net.InetAddresses
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.system.OsConstants
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** Resolves `proto srcIp srcPort dstIp dstPort` lines to the owner app's package, "talvodor:outside-vpn" or "". */
class ConnectionOwnerServer(val context: KeqdisVpnService) {
    /**
     * Process id and start time make the socket name differ between instances, and close reuses
     * this name to connect to its own server.
     */
    val name = context.packageName + ".owner." + Process.myPid() + "." +
        SystemClock.elapsedRealtimeNanos()
    val server = LocalServerSocket(name)
    val pool = Executors.newFixedThreadPool(4)
    /**
     * Uid to package cache, filled on the first lookup of each uid and never cleared; a uid with
     * no packages is cached as "".
     */
    val packages = ConcurrentHashMap<Int, String>()
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
        as ConnectivityManager
    @Volatile var closed = false
    /**
     * When true, unowned DNS queries on ports 53 and 853 can get an empty answer instead of the
     * outside-vpn marker.
     */
    @Volatile var systemOutsideVpn = false
    /**
     * answered, outside and timings are only touched under the timings lock; timings holds
     * microsecond durations since the last log.
     */
    var answered = 0L
    var outside = 0L
    val timings = ArrayList<Long>()

    init {
        val starter = Thread({
            while (!closed) {
                val connection = try {
                    server.accept()
                } catch (_: java.io.IOException) {
                    // accept throws once close has closed the server socket, which ends the loop.
                    return@Thread
                }
                // The connection close makes to wake this loop is closed unserved: the pool may
                // already be shut down, and a rejected task would end this thread with an uncaught
                // exception.
                if (closed) {
                    connection.close()
                    return@Thread
                }
                // A read that times out, or a reply to a client that left, ends that connection
                // alone.
                pool.execute { try { serve(connection) } catch (_: java.io.IOException) { } }
            }
        }, "talvodor-owner")
        starter.isDaemon = true
        starter.start()
    }

    fun close() {
        if (closed) return
        closed = true

        try {
            // Connect once to wake the accept loop.
            LocalSocket().use { it.connect(LocalSocketAddress(name)) }
        } catch (_: Throwable) { }

        try {
            server.close()
        } catch (_: Throwable) { }

        // Lookups already running are interrupted and queued connections are not served.
        pool.shutdownNow()

        logTimings()
    }

    fun logTimings() {
        val sample: List<Long>
        val totalAnswered: Long
        val totalOutside: Long
        // The list is copied and cleared under the lock so that the logging call runs outside it.
        synchronized(timings) {
            sample = timings.sorted()
            timings.clear()
            totalAnswered = answered
            totalOutside = outside
        }
        if (sample.isEmpty()) return
        NativeLog.i(
            "KEQDIS",
            "owner lookups: $totalAnswered total, last ${sample.size}: " +
                "median ${sample[sample.size / 2]} us, " +
                "p95 ${sample[(sample.size * 95 / 100).coerceAtMost(sample.size - 1)]} us, " +
                "max ${sample.last()} us, outside VPN: $totalOutside"
        )
    }

    fun ownerOf(line: String): String {
        // getConnectionOwnerUid needs API 29, so older devices always get an empty answer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return ""
        val query = line.trim().split(' ').let { f ->
            if (f.size < 5) null else {
                val srcPort = f[2].toIntOrNull()
                val dstPort = f[4].toIntOrNull()
                if (srcPort == null || dstPort == null) null else OwnerQuery(
                    f[0] == "udp",
                    f[1],
                    srcPort,
                    f[3],
                    dstPort,
                )
            }
        } ?: return ""

        val proto = if (query.udp) OsConstants.IPPROTO_UDP else OsConstants.IPPROTO_TCP
        val uid = cm.getConnectionOwnerUid(
            proto,
            InetSocketAddress(InetAddresses.parseNumericAddress(query.srcIp as String), query.srcPort),
            InetSocketAddress(InetAddresses.parseNumericAddress(query.dstIp as String), query.dstPort),
        )
        if (uid == Process.INVALID_UID) {
            // Without an owner, DNS to 172.19.0.2, or DNS over TLS while private DNS is set,
            // gets no owner; everything else is reported as outside the VPN.
            val outsideVpn = systemOutsideVpn
            val dstIp = query.dstIp as String
            val dstPort = query.dstPort
            if (outsideVpn && (dstPort == 53 || dstPort == 853)) {
                if (dstIp == "172.19.0.2") return ""
                if (dstPort == 853) {
                    val dns = cm.getLinkProperties(cm.activeNetwork)
                    if (dns?.privateDnsServerName != null) return ""
                }
            }
            return "talvodor:outside-vpn"
        }
        // getPackagesForUid can list several packages for a shared uid; only the first is
        // reported.
        return packages.getOrPut(uid) {
            context.packageManager.getPackagesForUid(uid)?.firstOrNull().orEmpty()
        }
    }

    fun serve(connection: LocalSocket) {
        connection.use { local ->
            // Only answer connections from our own uid.
            if (local.getPeerCredentials().uid != Process.myUid()) return@use
            // The one-second read timeout stops a silent client from holding a pool thread
            // indefinitely.
            local.soTimeout = 1000
            // Only the first line is read, and the socket closes after one reply.
            val line = local.inputStream.bufferedReader().readLine() ?: return@use
            val started = SystemClock.elapsedRealtimeNanos()
            val owner = try {
                ownerOf(line)
            } catch (_: Throwable) {
                // A malformed line (e.g. parseNumericAddress throws) is answered with no owner.
                ""
            }
            // Kotlin's toByteArray encodes the answer as UTF-8, and the trailing newline ends the
            // reply line.
            local.outputStream.write("$owner\n".toByteArray())
            local.outputStream.flush()
            // The measured time covers the lookup and the write, not the read.
            val microseconds = (SystemClock.elapsedRealtimeNanos() - started) / 1000
            val dump: Boolean
            // Every 500th answer triggers a log, which also empties timings, so each periodic log
            // covers roughly the last 500 lookups.
            synchronized(timings) {
                timings.add(microseconds)
                answered++
                if (owner == "talvodor:outside-vpn") outside++
                dump = answered % 500 == 0L
            }
            if (dump) logTimings()
        }
    }
}
