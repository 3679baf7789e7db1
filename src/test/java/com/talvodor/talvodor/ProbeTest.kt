/*
 * Exercises the plugin's probe methods through Host.call against a local HttpServer. The server
 * answers /generate_204 with an empty 204 and /bytes with 100000 zero bytes. Single probes start a
 * core for each call with the freedom-outbound config on a fresh SOCKS port. Batches run many
 * configs through one port, and the multi probe loads one config whose listeners the probes dial,
 * streaming an event for each result. A call either fails as a whole with an error code
 * (INVALID_ARGS, PROBE_FAILED) or answers a result for each item.
 */
package com.talvodor.talvodor

import com.sun.net.httpserver.HttpServer
import com.talvodor.host.Host
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    private lateinit var server: HttpServer
    /**
     * A getter, because the server is only created in setUp; its port is read when the URL is
     * used.
     */
    private val url get() = "http://127.0.0.1:${server.address.port}/generate_204"
    /**
     * Each read takes a new free port, so fetches through the core reach nothing and fail.
     */
    private val downUrl get() = "http://127.0.0.1:${freePort()}/"
    /**
     * A single freedom outbound sends traffic out directly, so a probe through the core reaches
     * the local server.
     */
    private val config = JSONObject(mapOf("outbounds" to listOf(mapOf("protocol" to "freedom")))).toString()

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of -1 sends the 204 with no body.
        server.createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
        // The fixed 100000-byte length gives the speed test a body of known size to time.
        server.createContext("/bytes") { ex -> ex.sendResponseHeaders(200, 100_000); ex.responseBody.use { it.write(ByteArray(100_000)) } }
        server.start()
        Host.install()
        Host.launch(null)
    }

    @After
    fun tearDown() {
        server.stop(0)
        // Probes can leave cores running after a failed assertion; killOrphans ends them so they
        // do not hold ports for the next test.
        NativeHelper.killOrphans()
    }

    @Test
    fun pingTimesATcpConnect() {
        val up = Host.call("talvodor", "getPing", mapOf("address" to "127.0.0.1", "port" to server.address.port))!!
        // A listening port gives a non-negative Int as the value.
        assertTrue((up.value as Int) >= 0)
        // A free port refuses the connect, and the reply is a success whose value is null rather
        // than an error code; timeoutMs 500 bounds the wait.
        assertNull(Host.call("talvodor", "getPing", mapOf("address" to "127.0.0.1", "port" to freePort(), "timeoutMs" to 500))!!.value)
    }

    @Test
    fun singleUrlAndSpeedTests() {
        val latency = Host.call("talvodor", "xrayUrlTest", mapOf("xrayConfig" to config, "socksPort" to freePort(), "testUrl" to url))!!
        // The reply's toString is the assertion message, so a failure shows its code.
        assertTrue(latency.toString(), latency.ok && (latency.value as Int) >= 0)
        val speed = Host.call("talvodor", "xraySpeedTest", mapOf("xrayConfig" to config, "socksPort" to freePort(), "downloadUrl" to url.replace("generate_204", "bytes")))!!
        assertTrue(speed.toString(), speed.ok && (speed.value as Int) > 0)
        // An unreachable test URL ends in the PROBE_FAILED code rather than a null value;
        // timeoutMs 3000 keeps the failure quick.
        assertEquals("PROBE_FAILED", Host.call("talvodor", "xrayUrlTest", mapOf("xrayConfig" to config, "socksPort" to freePort(), "testUrl" to downUrl, "timeoutMs" to 3000))!!.code)
        // A config that is only whitespace counts as missing.
        assertEquals("INVALID_ARGS", Host.call("talvodor", "xrayUrlTest", mapOf("xrayConfig" to " ", "socksPort" to 1080))!!.code)
        // Port 0 is rejected even with a valid config.
        assertEquals("INVALID_ARGS", Host.call("talvodor", "xraySpeedTest", mapOf("xrayConfig" to config, "socksPort" to 0))!!.code)
        // Every throw-away config is removed again.
        assertTrue(Host.app.filesDir.listFiles()!!.none { it.name.startsWith("probe_") })
    }

    @Test
    fun batchesAnswerEachValidItemWithItsId() {
        val items = listOf(
            mapOf("id" to "a", "xrayConfig" to config),
            mapOf("id" to "blank", "xrayConfig" to ""),
            mapOf("id" to 7, "xrayConfig" to config),
            mapOf("id" to "b", "xrayConfig" to config),
        )
        val urls = Host.call("talvodor", "xrayUrlTestBatch", mapOf("socksPort" to freePort(), "items" to items, "testUrl" to url))!!.value as List<*>
        // Only items with a String id and a non-blank config are answered, in input order. The
        // blank config and the Int id 7 are dropped, leaving a and b.
        assertEquals(listOf("a", "b"), urls.map { (it as Map<*, *>)["id"] })
        assertTrue(urls.all { (it as Map<*, *>)["success"] == true && it["httpStatus"] == 204 })
        // Unlike the single probe, an unreachable URL inside a batch gives a result with success
        // false instead of an error code.
        val failed = Host.call("talvodor", "xrayUrlTestBatch", mapOf("socksPort" to freePort(), "items" to items.take(1), "testUrl" to downUrl, "timeoutMs" to 3000, "keepAlive" to false))!!.value as List<*>
        assertEquals(false, (failed.single() as Map<*, *>)["success"])
        // The speed batch takes config strings, all through one port, and answers one number each.
        val bytes = url.replace("generate_204", "bytes")
        val speedBatch = { items: List<Any> ->
            Host.call("talvodor", "xraySpeedTestBatch",
                mapOf("socksPort" to freePort(), "items" to items, "downloadUrl" to bytes))!!.value as List<*>
        }
        // Results stay positional: the blank middle config gets -1 in its slot, while the other
        // two get positive speeds.
        val speeds = speedBatch(listOf(config, "", config))
        assertEquals(speeds.toString(), listOf(true, false, true), speeds.map { (it as Int) > 0 })
        assertEquals(-1, speeds[1])
        // Items that are not config strings are an error, answered with an empty list.
        assertEquals(emptyList<Any>(), speedBatch(items))
        // An empty items list is refused before any core starts.
        assertEquals("INVALID_ARGS", Host.call("talvodor", "xrayUrlTestBatch", mapOf("socksPort" to 1080, "items" to emptyList<Any>()))!!.code)
    }

    @Test
    fun multiProbesStreamTheirResultsToTheBatch() {
        val events = ArrayList<Any?>()
        // Collects progress events so each run can count one event per answered probe.
        Host.listen("talvodor_ping_progress") { events.add(it) }
        // Mihomo's own listeners on the probe ports keep their proxies: p2's refuses everything.
        val (p1, p2) = freePort() to freePort()
        val listener = { n: Int, port: Int, proxy: String ->
            "  - name: in$n\n    type: socks\n    port: $port\n    proxy: $proxy\n"
        }
        val mihomoConfig = "mode: rule\nmixed-port: 7890\nlisteners:\n" + listener(1, p1, "DIRECT") +
            listener(2, p2, "REJECT") + "tun:\n  enable: true\n"
        // A config that does not parse fails each probe, with its event, as without keepAlive.
        val runs = listOf(
            Triple("xray", config, listOf(true, true)),
            Triple("mihomo", mihomoConfig, listOf(true, false)),
            Triple("xray", "{bad", listOf(false, false)),
        )
        // Each run gives three probes, with ports as Int, Long and String. Only the numeric ports
        // p1 and p2 are answered, so the String "1080" is skipped.
        for ((core, conf, success) in runs) {
            events.clear()
            val probes = listOf(mapOf("id" to "p1", "port" to p1),
                mapOf("id" to "p2", "port" to p2.toLong()), mapOf("id" to "p3", "port" to "1080"))
            val results = Host.call("talvodor", "xrayUrlTestMulti", mapOf(
                "config" to conf, "core" to core, "probes" to probes,
                "testUrl" to url, "batchId" to "batch-$core", "concurrency" to 2,
            ))!!.value as List<*>
            assertEquals(listOf("p1", "p2"), results.map { (it as Map<*, *>)["id"] })
            // With the xray config both probes succeed, while mihomo's p2 listener rejects. The
            // unparsable config fails both probes yet still answers both.
            assertEquals(results.toString(), success, results.map { (it as Map<*, *>)["success"] })
            // Events arrive asynchronously, so they are polled until both are in; each event
            // carries the batchId that was passed in.
            assertTrue(Host.run(5000) { events.size == 2 })
            assertEquals(setOf("batch-$core"), events.map { (it as Map<*, *>)["batch"] }.toSet())
        }
        // An empty probe list is refused with INVALID_ARGS.
        assertEquals("INVALID_ARGS", Host.call("talvodor", "xrayUrlTestMulti", mapOf("config" to config, "probes" to emptyList<Any>()))!!.code)
    }
}
