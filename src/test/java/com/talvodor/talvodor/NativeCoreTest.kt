/*
 * Starts the native core as a real child process and checks it end to end, using a local HTTP
 * server and a password-protected SOCKS inbound. The first test checks that the core listens,
 * proxies a request, writes prefixed log lines, counts a refused dial and is reaped by
 * killOrphans. The second test checks that a binary that cannot start yields no pid, no recorded
 * launch and no files. The top-level freePort and socks helpers are internal, so the other tests
 * in this package reuse them.
 */
package com.talvodor.talvodor

import com.sun.net.httpserver.HttpServer
import com.talvodor.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Binding port 0 lets the OS choose a free port. The socket is closed before the port is returned,
 * so callers get a port nothing listens on at that moment: a target that refuses, or a port to
 * give a core.
 */
internal fun freePort() = ServerSocket(0).use { it.localPort }

/** SOCKS5 CONNECT with the account u/p to 127.0.0.1:[port]; the socket and the reply code. */
internal fun socks(proxy: Int, port: Int): Pair<Socket, Int> {
    val s = Socket("127.0.0.1", proxy).apply { soTimeout = 10_000 }
    s.getOutputStream().write(byteArrayOf(5, 1, 2, 1, 1, 'u'.code.toByte(), 1, 'p'.code.toByte(),
        5, 1, 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte()))
    // The 14 bytes are 2 for the method choice, 2 for the auth result and 10 for an IPv4 CONNECT
    // reply. readNBytes blocks until all of them arrive or the 10 s socket timeout throws.
    val r = s.getInputStream().readNBytes(14)
    assertEquals(listOf<Byte>(5, 2, 1, 0), r.take(4))
    // Byte 5 is the reply code. It is 0 when the target accepted and 5 when the target refused,
    // which the dial-failure checks rely on.
    return s to r[5].toInt()
}

@RunWith(RobolectricTestRunner::class)
class NativeCoreTest {

    @Test
    fun coreStartsLogsProxiesCountsDialFailuresAndIsKilled() {
        Host.install()
        // Ends cores left by earlier tests, so the later killOrphans count of 1 refers only to the
        // core started here.
        NativeHelper.killOrphans()
        val files = Host.app.filesDir
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        web.createContext("/") { it.sendResponseHeaders(200, 5); it.responseBody.use { b -> b.write("hello".toByteArray()) } }
        web.start()
        val port = freePort()
        val config = File(files, "run.json").apply {
            writeText("""{"inbounds":[{"protocol":"socks","port":$port,"settings":{"auth":"password","accounts":[{"user":"u","pass":"p"}]}}]}""")
        }
        val pid = NativeHelper.startCore(Host.app.applicationInfo.nativeLibraryDir + "/libxray.so", config.path,
            files.path, "xray", "[xray] ", 0, "Xray")
        try {
            assertTrue(pid > 0)
            // The inbound counts as up once a plain TCP connect to its port succeeds.
            assertTrue(Host.run(10_000) { runCatching { Socket("127.0.0.1", port).close() }.isSuccess })
            val (s, code) = socks(port, web.address.port)
            assertEquals(0, code)
            s.getOutputStream().write("GET / HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".toByteArray())
            // Connection: close makes the server end the stream after the five-byte body, so
            // readAllBytes returns and the text ends with the body after the blank line.
            assertTrue(String(s.getInputStream().readAllBytes()).endsWith("\r\nhello"))
            val log = File(files, "core_logs.txt")
            assertTrue(Host.run(5_000) { log.readLines().any { it.startsWith("[xray] ") && "stand-in started" in it } })

            // The counter is read as a baseline and compared with greater-than, so failures
            // counted earlier do not matter.
            val failures = NativeHelper.dialFailures()
            assertEquals(5, socks(port, freePort()).second)
            assertTrue(Host.run(5_000) { NativeHelper.dialFailures() > failures })

            // Exactly one orphan, the core started above. Its /proc entry disappearing shows the
            // process is gone.
            assertEquals(1, NativeHelper.killOrphans())
            assertTrue(Host.run(5_000) { !File("/proc/$pid").exists() })
        } finally {
            NativeHelper.killOrphans()
            web.stop(0)
        }
    }

    @Test
    fun badBinaryGivesNoPidAndNothingIsRecorded() {
        Host.install()
        NativeHelper.killOrphans()
        val root = File(Host.app.filesDir, "bad").apply { mkdirs() }
        val pid = NativeHelper.startCore(root.path + "/libnone.so", root.path + "/run.json", root.path, "xray", "[xray] ", 0, "Xray")
        // A missing library must leave nothing behind: no positive pid, no entry in the launch set
        // and no config or log file in the directory.
        assertTrue(pid <= 0)
        assertTrue((NativeHelper.launches.pids as Set<*>).isEmpty())
        assertTrue(root.list()!!.isEmpty())
    }
}
