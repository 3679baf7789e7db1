/*
 * Throw-away core runs for probes. Each run writes a config that gives the core a local SOCKS
 * inbound on the probe's port (one per probe port for a multi probe), starts the core from the
 * native library folder, waits for the port, fetches the test URL through that SOCKS proxy within
 * the timeout, then stops the core and removes its config. URL tests report latency and HTTP
 * status, speed tests the kbit/s of the body read.
 */
package com.talvodor.talvodor

import android.os.Process
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

object EphemeralXrayPing {
    data class Result(
        val success: Boolean, val latencyMs: Int?, val error: String?, val httpStatus: Int?,
    )

    data class SpeedResult(val success: Boolean, val kbps: Int?, val error: String?)

    data class BatchItem(val id: String, val config: String)

    data class BatchResult(val id: String, val result: Result)

    data class MultiProbe(val id: String, val port: Int)

    /** A started throw-away core and the config file it runs on. */
    class Core(val pid: Int, val configFile: File)

    /** Held by speed runs, so that they measure one at a time. */
    val lock = ReentrantLock()

    /**
     * Mihomo keys that open listeners or take over the device; a probe config drops them, but for
     * the listeners on a probe port.
     */
    private val MIHOMO_LISTENER_KEYS = listOf(
        "port", "socks-port", "mixed-port", "redir-port", "tproxy-port", "external-controller",
        "tun", "listeners",
    )

    /** [config] rewritten so that the core listens for SOCKS on [ports] and on nothing else. */
    private fun probeConfig(config: String, ports: List<Int>, mihomo: Boolean): String {
        if (!mihomo) {
            val root = JSONObject(config)
            // Inbounds already on a probe port are kept (routing may name them); the others go.
            val kept = onProbePorts(root.optJSONArray("inbounds"), ports)
            val added = (ports - kept.map { it.optInt("port") }.toSet()).map { port ->
                JSONObject().put("tag", "probe-$port").put("protocol", "socks")
                    .put("listen", "127.0.0.1").put("port", port)
                    .put("settings", JSONObject().put("auth", "noauth").put("udp", false))
            }
            return root.put("inbounds", JSONArray(kept + added)).toString()
        }
        if (config.trimStart().startsWith("{")) {
            val root = JSONObject(config)
            // Listeners already on a probe port are kept (they may name a proxy); the others go.
            val kept = onProbePorts(root.optJSONArray("listeners"), ports)
            MIHOMO_LISTENER_KEYS.forEach { root.remove(it) }
            val listeners = (ports - kept.map { it.optInt("port") }.toSet()).map {
                JSONObject().put("name", "probe-$it").put("type", "socks")
                    .put("listen", "127.0.0.1").put("port", it)
            }
            return root.put("listeners", JSONArray(kept + listeners)).toString()
        }
        // YAML: the listener keys are cut with their indented or listed lines; the entries of
        // `listeners` on a probe port are kept, and a probe listener is added for each other port.
        val rest = StringBuilder()
        val listed = ArrayList<String>()
        var block: String? = null
        for (line in config.lines()) {
            val key = Regex("^([A-Za-z-]+):").find(line)?.groupValues?.get(1)
            val topLevel = line.isNotBlank() && !line[0].isWhitespace() && !line.startsWith("-")
            if (key != null) block = key else if (topLevel) block = null
            if (block == "listeners" && key == null) listed.add(line)
            else if (block !in MIHOMO_LISTENER_KEYS) rest.append(line).append('\n')
        }
        // An entry starts at the first entry's dash; the dashes of its own lists sit deeper.
        val dash = listed.firstOrNull { it.trimStart().startsWith("-") }?.substringBefore('-')
            ?: "  "
        val entries = ArrayList<MutableList<String>>()
        listed.forEach {
            if (it.startsWith("$dash-")) entries.add(mutableListOf(it))
            else entries.lastOrNull()?.add(it)
        }
        val kept = entries.filter { yamlPort(it) in ports }
        val out = StringBuilder("listeners:\n")
        kept.flatten().forEach { out.append(it).append('\n') }
        ports.filter { p -> kept.none { yamlPort(it) == p } }.forEach {
            out.append("$dash- name: probe-$it\n$dash  type: socks\n")
                .append("$dash  listen: 127.0.0.1\n$dash  port: $it\n")
        }
        return out.append(rest).toString()
    }

    /** The entries of a JSON inbound or listener [array] that already sit on one of [ports]. */
    private fun onProbePorts(array: JSONArray?, ports: List<Int>): List<JSONObject> =
        array?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
            .filter { it.optInt("port") in ports }

    /** The port a YAML listener entry's lines give, if any. */
    private fun yamlPort(entry: List<String>): Int? = Regex("(?<![\\w-])port:\\s*['\"]?(\\d+)")
        .find(entry.joinToString("\n"))?.groupValues?.get(1)?.toInt()

    /** Starts a core on [config] with SOCKS inbounds on [ports] and waits for them to open. */
    fun startCore(
        nativeLibDir: String, internalRoot: File, filesPathForCd: String,
        config: String, ports: List<Int>, coreMode: String, timeoutMs: Int,
    ): Core {
        val mihomo = coreMode == KeqdisVpnService.BACKEND_MIHOMO
        val file =
            File(internalRoot, "probe_" + UUID.randomUUID() + if (mihomo) ".yaml" else ".json")
        file.writeText(probeConfig(config, ports, mihomo))
        val binary = File(nativeLibDir, if (mihomo) "libmihomo.so" else "libxray.so").path
        val pid =
            NativeHelper.startCore(binary, file.path, filesPathForCd, coreMode, "[probe] ", 3, "")
        val core = Core(pid, file)
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        while (!ports.all(::probeLocalPort)) {
            val dead = core.pid <= 0 || !File("/proc/${core.pid}").exists()
            if (dead || System.nanoTime() > deadline) {
                stop(core)
                throw IOException("core did not open its port")
            }
            Thread.sleep(50)
        }
        return core
    }

    /** Kills [core] and waits for it to end, so that its ports are free for the next core. */
    fun stop(core: Core) {
        if (core.pid > 0) {
            Process.killProcess(core.pid)
            runBlocking { awaitProcessExitOrKill(core.pid) }
        }
        core.configFile.delete()
    }

    /**
     * Opens [url] through the SOCKS proxy on [port]; [read] receives the connection and its start.
     */
    private fun <T> fetch(
        url: String, port: Int, timeoutMs: Int, read: (HttpURLConnection, Long) -> T,
    ): T {
        val started = System.nanoTime()
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))
        val conn = URL(url).openConnection(proxy) as HttpURLConnection
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.useCaches = false
        return try {
            read(conn, started)
        } finally {
            conn.disconnect()
        }
    }

    private fun urlTest(url: String, port: Int, timeoutMs: Int): Result = try {
        fetch(url, port, timeoutMs) { conn, started ->
            val status = conn.responseCode
            val ms = ((System.nanoTime() - started) / 1_000_000).toInt()
            if (status in 200..399) Result(true, ms, null, status)
            else Result(false, null, "HTTP $status", status)
        }
    } catch (e: Exception) {
        Result(false, null, e.message ?: e.toString(), null)
    }

    private fun speedTest(url: String, port: Int, timeoutMs: Int): SpeedResult = try {
        fetch(url, port, timeoutMs) { conn, started ->
            val deadline = started + timeoutMs * 1_000_000L
            var bytes = 0L
            val buffer = ByteArray(64 * 1024)
            conn.inputStream.use { input ->
                while (System.nanoTime() < deadline) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    bytes += n
                }
            }
            val ms = ((System.nanoTime() - started) / 1_000_000).coerceAtLeast(1)
            // Bits per millisecond are kbit/s.
            if (bytes > 0) SpeedResult(true, (bytes * 8 / ms).toInt(), null)
            else SpeedResult(false, null, "empty body")
        }
    } catch (e: Exception) {
        SpeedResult(false, null, e.message ?: e.toString())
    }

    /**
     * One URL test through [core], or through a core of its own when that is null; [stopAfter]
     * ends it.
     */
    fun runSingle(
        nativeLibDir: String, internalRoot: File, filesPathForCd: String, xrayConfig: String,
        socksPort: Int, testUrl: String, timeoutMs: Int, core: Core?, stopAfter: Boolean,
        coreMode: String,
    ): Result {
        var running = core
        return try {
            running = running ?: startCore(
                nativeLibDir, internalRoot, filesPathForCd, xrayConfig, listOf(socksPort), coreMode,
                timeoutMs,
            )
            urlTest(testUrl, socksPort, timeoutMs)
        } catch (e: Exception) {
            Result(false, null, e.message ?: e.toString(), null)
        } finally {
            if (stopAfter) running?.let(::stop)
        }
    }

    fun runSpeedSingle(
        nativeLibDir: String, internalRoot: File, filesPathForCd: String, xrayConfig: String,
        socksPort: Int, downloadUrl: String, timeoutMs: Int, core: Core?, coreMode: String,
    ): SpeedResult {
        var running = core
        return try {
            running = running ?: startCore(
                nativeLibDir, internalRoot, filesPathForCd, xrayConfig, listOf(socksPort), coreMode,
                timeoutMs,
            )
            speedTest(downloadUrl, socksPort, timeoutMs)
        } catch (e: Exception) {
            SpeedResult(false, null, e.message ?: e.toString())
        } finally {
            if (core == null) running?.let(::stop)
        }
    }

    /**
     * Tests the items one after another; with [keepAlive] a core is kept while the next item has
     * the same config.
     */
    fun urlTestBatch(
        nativeLibDir: String, internalRoot: File, filesPathForCd: String, socksPort: Int,
        items: List<BatchItem>, testUrl: String, timeoutMs: Int, keepAlive: Boolean,
        coreMode: String,
    ): List<BatchResult> {
        var kept: Core? = null
        var keptConfig: String? = null
        try {
            return items.map { item ->
                kept?.let {
                    if (keptConfig != item.config) {
                        stop(it)
                        kept = null
                    }
                }
                if (keepAlive && kept == null) {
                    keptConfig = item.config
                    kept = runCatching {
                        startCore(
                            nativeLibDir, internalRoot, filesPathForCd, item.config,
                            listOf(socksPort), coreMode, timeoutMs,
                        )
                    }.getOrElse {
                        return@map BatchResult(item.id, Result(false, null, it.message, null))
                    }
                }
                BatchResult(item.id, runSingle(
                    nativeLibDir, internalRoot, filesPathForCd, item.config, socksPort, testUrl,
                    timeoutMs, kept, !keepAlive, coreMode,
                ))
            }
        } finally {
            kept?.let(::stop)
        }
    }

    /**
     * Tests one config through several probe ports, up to [concurrency] at once, calling [onEach]
     * with each probe's BatchResult. With [keepAlive] one core serves every probe; without it each
     * probe gets a core of its own.
     */
    fun urlTestMulti(
        nativeLibraryDir: String, filesDir: File, tempBaseDir: String, configContent: String,
        probes: List<MultiProbe>, testUrl: String, timeoutMs: Int, keepAlive: Boolean,
        concurrency: Int, core: String, onEach: (Any?) -> Unit,
    ): List<BatchResult> {
        if (probes.isEmpty()) return emptyList()
        val shared = if (!keepAlive) null else try {
            startCore(
                nativeLibraryDir, filesDir, tempBaseDir, configContent, probes.map { it.port },
                core, timeoutMs,
            )
        } catch (e: Exception) {
            return probes.map {
                BatchResult(it.id, Result(false, null, e.message, null)).also(onEach)
            }
        }
        val pool = Executors.newFixedThreadPool(concurrency.coerceIn(1, probes.size))
        try {
            return probes.map { probe ->
                pool.submit<BatchResult> {
                    val r = if (shared != null) urlTest(testUrl, probe.port, timeoutMs)
                    else runSingle(
                        nativeLibraryDir, filesDir, tempBaseDir, configContent, probe.port, testUrl,
                        timeoutMs, null, true, core,
                    )
                    BatchResult(probe.id, r).also(onEach)
                }
            }.map { it.get() }
        } finally {
            pool.shutdown()
            shared?.let(::stop)
        }
    }
}
