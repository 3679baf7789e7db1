/*
 * Runs whole KeqdisVpnService sessions with real xray and mihomo cores. It checks status, traffic
 * counters, TUN builder entries, preferences, notifications and what the Dart side receives, and
 * it tests the top-level config and network helpers the service uses. Sessions start through
 * startVpn, ACTION_TOGGLE on a synced snapshot, or the notification. They end through stopVpn,
 * toggleVpn, revoke or the notification's action. awaitStatus polls service.status and attaches
 * the core log when the wanted status is not reached. setUp grants consent and collects what the
 * Dart side receives, and tearDown kills leftover cores.
 */
package com.talvodor.talvodor

import android.content.Context
import android.content.Intent
import android.net.LocalSocket
import android.net.LocalSocketAddress
import com.sun.net.httpserver.HttpServer
import com.talvodor.host.DeviceNetwork
import com.talvodor.host.Host
import com.talvodor.host.ShadowTunBuilder
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandInMessenger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private lateinit var activity: MainActivity
    /**
     * A getter, so each read gets the current service instance from Host.
     */
    private val service get() = Host.service(KeqdisVpnService::class.java)
    /**
     * Holds the qs_ keys the service writes for the last session and its status.
     */
    private val prefs get() = Host.app.getSharedPreferences("keqdis_vpn_prefs", Context.MODE_PRIVATE)
    /**
     * Flutter's store, where keys carry the flutter. prefix.
     */
    private val flutterPrefs get() = Host.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * Both inbounds listen on loopback with the account u/p, so the tests can reach them with
     * socks() or a raw proxy request.
     */
    private fun xrayConfig(socks: Int, http: Int) = JSONObject(mapOf(
        "log" to mapOf("loglevel" to "warning"),
        "inbounds" to listOf(
            mapOf("tag" to "socks-in", "protocol" to "socks", "listen" to "127.0.0.1", "port" to socks,
                "settings" to mapOf("auth" to "password", "accounts" to listOf(mapOf("user" to "u", "pass" to "p")))),
            mapOf("tag" to "http-in", "protocol" to "http", "listen" to "127.0.0.1", "port" to http,
                "settings" to mapOf("accounts" to listOf(mapOf("user" to "u", "pass" to "p")))),
        ),
    )).toString()

    /**
     * The tun inet6-address produces the IPv6 address and route on the interface.
     * external-controller and secret are what getMihomoApi reports back.
     */
    private fun mihomoConfig(mixed: Int, controller: Int) = JSONObject(mapOf(
        "mixed-port" to mixed, "authentication" to listOf("u:p"),
        "external-controller" to "127.0.0.1:$controller", "secret" to "s3",
        "tun" to mapOf("enable" to true, "inet6-address" to listOf("fdfe:dcba:9876::1/126")),
    )).toString()

    /**
     * The config key follows the backend: any backend other than xray sends mihomoConfig. Mode
     * defaults to tun, and one excluded package is passed so its disallow entry can be checked.
     */
    private fun start(backend: String, config: String, port: Int, mode: String = "tun"): Host.Reply? = Host.call(
        "talvodor", "startVpn", mapOf(
            "vpnBackend" to backend, (if (backend == "xray") "xrayConfig" else "mihomoConfig") to config,
            "socksPort" to port, "socksUsername" to "u", "socksPassword" to "p", "tunnelMode" to mode,
            "serverName" to "Test", "serverId" to "t1", "excludePackages" to listOf("com.example.bank"),
        ),
    )

    private fun awaitStatus(status: VpnRunStatus) {
        val reached = Host.run(20_000) { service.status == status }
        // On a timeout the message gives the actual status, lastError and the core log tail; a
        // missing log file adds null.
        assertTrue("status ${service.status} (${service.lastError}), wanted $status\n" + runCatching { File(Host.app.filesDir, "core_logs.txt").readText() }.getOrNull(), reached)
    }

    /**
     * A process's /proc entry exists only while it lives.
     */
    private fun alive(pid: Int) = File("/proc/$pid").exists()

    /** Status snapshots the Dart side received: onVpnStatusSnapshot calls, then telemetry events. */
    private val invoked = ArrayList<Any?>()
    private val streamed = ArrayList<Any?>()

    @Before
    fun setUp() {
        Host.install()
        // The user has granted VPN consent.
        ShadowVpnService.setPrepareResult(null)
        // Only the status snapshot calls are recorded; every other Dart-side method is ignored.
        activity = Host.launch(StandInMessenger.DartSide { _, method, args -> if (method == "onVpnStatusSnapshot") invoked.add(args) })
        Host.listen("talvodor_telemetry") { streamed.add(it) }
    }

    @After
    fun tearDown() {
        NativeHelper.killOrphans()
    }

    @Test
    fun xrayTunSessionRunsAndStops() {
        val socks = freePort()
        val http = freePort()
        // A true value means the start was accepted, not that the session runs; awaitStatus waits
        // for that.
        assertEquals(true, start("xray", xrayConfig(socks, http), socks)?.value)
        awaitStatus(VpnRunStatus.RUNNING)
        val pid = service.xrayPid
        assertTrue(alive(pid))
        // The SOCKS inbound accepts connections once the status is RUNNING.
        Socket("127.0.0.1", socks).close()
        // A fetch through the HTTP inbound shows in the totals and speeds.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            ex.sendResponseHeaders(200, 300_000)
            ex.responseBody.use { it.write(ByteArray(300_000)) }
        }
        server.start()
        val before = service.downloadTotal.get()
        val request = "GET http://127.0.0.1:${server.address.port}/ HTTP/1.0\r\n" +
            "Proxy-Authorization: Basic dTpw\r\n\r\n"
        Socket("127.0.0.1", http).use {
            it.getOutputStream().write(request.toByteArray())
            // The response is more than 300000 bytes because the status line and headers come on
            // top of the body.
            assertTrue(it.getInputStream().readBytes().size > 300_000)
        }
        server.stop(0)
        // Counters are updated asynchronously, so the grown total is polled for.
        assertTrue(Host.run(5000) { service.downloadTotal.get() - before >= 300_000 })
        assertTrue(service.downloadSpeed.get() > 0 && service.uploadTotal.get() > 0)
        // getStatus returns the same counters as a map, so the fetch also shows in its
        // downloadTotal.
        val snapshot = Host.call("talvodor", "getStatus")!!.value as Map<*, *>
        assertTrue((snapshot["downloadTotal"] as Number).toLong() - before >= 300_000)
        assertEquals("running", snapshot["status"])
        assertEquals(pid, snapshot["pid"])
        assertEquals("Test", snapshot["server"])
        // Gives the asynchronous snapshot calls and telemetry events time to arrive before they
        // are checked.
        Host.run(2000)
        assertTrue(invoked.contains(mapOf("status" to "running")))
        // A telemetry event carries the same keys as the getStatus map.
        assertTrue(streamed.any { (it as Map<*, *>)["status"] == "running" && it["pid"] == pid && it.keys == snapshot.keys })
        // The interface gets a /30 address, a default IPv4 route and the tunnel's DNS. Both the
        // excluded package and the app itself are disallowed, so the app's own traffic bypasses
        // the tunnel.
        assertTrue(ShadowTunBuilder.lastInterface.containsAll(listOf(
            "address 172.19.0.1/30", "route 0.0.0.0/0", "dns 172.19.0.2",
            "disallow com.example.bank", "disallow ${Host.app.packageName}",
        )))
        assertEquals("running", prefs.getString("qs_status", null))
        assertNotNull(shadowOf(Host.app.getSystemService(android.app.NotificationManager::class.java)).getNotification(1337))
        // The HTTP inbound found in the config is published for Flutter as a Long port with its
        // user.
        assertEquals(http.toLong(), flutterPrefs.getLong("flutter.keqdis_active_http_port", 0))
        assertEquals("u", flutterPrefs.getString("flutter.keqdis_active_http_user", null))
        assertEquals(mapOf("username" to "u", "password" to "p"), Host.call("talvodor", "getActiveSocksCredentials")!!.value)

        Host.call("talvodor", "stopVpn")
        awaitStatus(VpnRunStatus.STOPPED)
        assertTrue(Host.run(5000) { !alive(pid) })
        // Stopping removes the published HTTP port.
        assertFalse(flutterPrefs.contains("flutter.keqdis_active_http_port"))
        assertEquals("stopped", prefs.getString("qs_status", null))
        // The stored pair outlives the session.
        assertEquals(mapOf("username" to "u", "password" to "p"), Host.call("talvodor", "getActiveSocksCredentials")!!.value)
    }

    @Test
    fun mihomoTunSessionTakesTheTunReloadsAndServesItsApi() {
        val mixed = freePort()
        val controller = freePort()
        // Baseline, so a TUN ready signal from this session shows as an increase.
        val tunReady = NativeHelper.tunReadyCount()
        start("mihomo", mihomoConfig(mixed, controller), mixed)
        awaitStatus(VpnRunStatus.RUNNING)
        assertTrue(Host.run(5000) { NativeHelper.tunReadyCount() > tunReady })
        assertTrue(ShadowTunBuilder.lastInterface.contains("address fdfe:dcba:9876::1/126"))
        assertTrue(ShadowTunBuilder.lastInterface.contains("route ::/0"))
        assertEquals(mapOf("port" to controller, "secret" to "s3"), Host.call("talvodor", "getMihomoApi")!!.value)
        // With a mihomo controller running, the FLUSH_DNS stop step reports true.
        assertTrue(StopVpnStep(service, StopVpnStep.FLUSH_DNS)() as Boolean)

        val moved = freePort()
        // A reload moves the mixed port without stopping the session; the new port answering shows
        // that the new config is in use.
        val reload = Host.call("talvodor", "reloadMihomoConfig", mapOf("mihomoConfig" to mihomoConfig(moved, controller), "serverName" to "Other"))
        assertEquals(true, reload?.value)
        assertTrue(Host.run(5000) { probeLocalPort(moved) })
        // The server name given with the reload replaces the stored last server name.
        assertEquals("Other", prefs.getString("qs_last_server_name", null))

        Host.call("talvodor", "toggleVpn")
        awaitStatus(VpnRunStatus.STOPPED)
        // With no session running, a reload answers false.
        assertEquals(false, Host.call("talvodor", "reloadMihomoConfig", mapOf("mihomoConfig" to "{}"))?.value)
        // A start while a stop waits for a slow core takes the session over: its Disconnect still stops it.
        val proxy = "mixed-port: $mixed\nauthentication:\n  - \"u:p\"\n"
        // A YAML proxy-mode session with its mixed port authenticated as u:p.
        start("mihomo", proxy, mixed, "proxy")
        awaitStatus(VpnRunStatus.RUNNING)
        val pid = service.xrayPid
        // SIGSTOP freezes the core, so the stop below has to wait on a process that does not exit.
        ProcessBuilder("kill", "-STOP", "$pid").start().waitFor()
        Host.call("talvodor", "stopVpn")
        start("mihomo", proxy, mixed, "proxy")
        // The new session is accepted once its pid is neither -1 nor the frozen one.
        assertTrue(Host.run(20_000) { service.status == VpnRunStatus.RUNNING && service.xrayPid !in listOf(-1, pid) })
        shadowOf(Host.app.getSystemService(android.app.NotificationManager::class.java)).getNotification(1337).actions[0].actionIntent.send()
        awaitStatus(VpnRunStatus.STOPPED)
    }

    @Test
    fun coreThatFailsToStartEndsInErrorWithItsLogTail() {
        // A string where the port belongs makes the core exit at startup.
        start("xray", "{\"inbounds\":[{\"protocol\":\"socks\",\"port\":\"x\"}]}", freePort(), "proxy")
        awaitStatus(VpnRunStatus.ERROR)
        assertTrue(service.lastError!!, service.lastError!!.contains("exited"))
        assertEquals("error", (Host.call("talvodor", "getStatus")!!.value as Map<*, *>)["status"])
    }

    @Test
    fun coreDyingOnItsOwnIsRevivedOnceThenErrors() {
        val socks = freePort()
        start("xray", xrayConfig(socks, freePort()), socks, "proxy")
        awaitStatus(VpnRunStatus.RUNNING)
        val first = service.xrayPid
        // Killing the core from outside counts as an unexpected death: the service starts a new
        // core with a new pid and stays RUNNING.
        ProcessHandle.of(first.toLong()).get().destroyForcibly()
        assertTrue(Host.run(15_000) { service.xrayPid > 0 && service.xrayPid != first })
        assertEquals(VpnRunStatus.RUNNING, service.status)
        // A second death is not revived; the session ends in ERROR with the fixed message.
        ProcessHandle.of(service.xrayPid.toLong()).get().destroyForcibly()
        awaitStatus(VpnRunStatus.ERROR)
        assertEquals("Xray exited unexpectedly", service.lastError)
    }

    @Test
    fun toggleStartsTheSnapshotAndRevokeStops() {
        val socks = freePort()
        val config = xrayConfig(socks, freePort())
        // Syncing writes the config to xray_config.json and the port to qs_last_socks_port, which
        // the later assertions read back.
        assertEquals(true, Host.call("talvodor", "syncSessionSnapshot", mapOf("xrayConfig" to config, "socksPort" to socks, "socksUsername" to "u", "socksPassword" to "p"))?.value)
        // A start without credentials is refused before it touches the snapshot.
        val refused = Host.call("talvodor", "startVpn", mapOf("xrayConfig" to "{}", "socksPort" to 1))
        assertEquals("INVALID_ARGS", refused?.code)
        // The refused start left the synced config and port as they were.
        assertEquals(config, File(Host.app.filesDir, "xray_config.json").readText())
        assertEquals(socks, prefs.getInt("qs_last_socks_port", 0))
        // ACTION_TOGGLE, sent without the channel, starts a session from the stored snapshot.
        Host.app.startService(Intent(Host.app, KeqdisVpnService::class.java).setAction(KeqdisVpnService.ACTION_TOGGLE))
        awaitStatus(VpnRunStatus.RUNNING)
        val pid = service.xrayPid
        // A live session keeps its snapshot.
        assertEquals(false, Host.call("talvodor", "clearSessionSnapshot")?.value)
        // Withdrawn consent revokes the session; without it the system gives no interface.
        ShadowTunBuilder.revoke()
        awaitStatus(VpnRunStatus.STOPPED)
        assertTrue(Host.run(5000) { !alive(pid) })
        // Toggling again after the revoke gets no interface, so it ends in ERROR.
        Host.app.startService(Intent(Host.app, KeqdisVpnService::class.java).setAction(KeqdisVpnService.ACTION_TOGGLE))
        awaitStatus(VpnRunStatus.ERROR)
        // With no live session the clear succeeds; afterwards no start intent can be built and the
        // config file is gone.
        assertEquals(true, Host.call("talvodor", "clearSessionSnapshot")?.value)
        assertNull(KeqdisVpnService.snapshotStartIntent(Host.app))
        assertFalse(File(Host.app.filesDir, "xray_config.json").exists())
    }

    @Test
    fun snapshotIntentNeedsAWholeSession() {
        // A whole mihomo snapshot whose server name is blank.
        Host.call("talvodor", "syncSessionSnapshot", mapOf("vpnBackend" to "mihomo", "mihomoConfig" to "port: 7890", "socksPort" to 7891, "socksUsername" to "u", "socksPassword" to "p", "serverName" to " "))
        val intent = KeqdisVpnService.snapshotStartIntent(Host.app)!!
        assertEquals("mihomo", intent.getStringExtra(KeqdisVpnService.EXTRA_VPN_BACKEND))
        // A mihomo snapshot carries the core engine chain.
        assertEquals("chain", intent.getStringExtra(KeqdisVpnService.EXTRA_CORE_ENGINE))
        assertEquals(7891, intent.getIntExtra(KeqdisVpnService.EXTRA_SOCKS_PORT, 0))
        // A blank server name is left out of the intent.
        assertFalse(intent.hasExtra("server_name"))
        // Blank credentials or a deleted config make the snapshot unusable.
        prefs.edit().putString("qs_last_socks_password", "").commit()
        assertNull(KeqdisVpnService.snapshotStartIntent(Host.app))
        prefs.edit().putString("qs_last_socks_password", "p").commit()
        File(Host.app.filesDir, "mihomo_config.yaml").delete()
        assertNull(KeqdisVpnService.snapshotStartIntent(Host.app))
        assertEquals("INVALID_ARGS", Host.call("talvodor", "syncSessionSnapshot", mapOf("vpnBackend" to "xray"))?.code)
    }

    @Test
    fun physicalNetworksAreCountedAndTagged() {
        // The device starts on Wi-Fi; each switch is a change the tag follows.
        fun networks() = Host.call("talvodor", "getPhysicalNetworks")!!.value as Map<*, *>
        fun tag() = Host.call("talvodor", "getPhysicalNetworkTag")!!.value as String?
        val wifi = networks()
        assertEquals(1, wifi["count"])
        val wifiTag = tag()!!
        assertTrue(wifiTag, Regex("wifi:[0-9a-f]{10}").matches(wifiTag))
        DeviceNetwork.use("cellular")
        assertEquals(1, networks()["count"])
        // Switching networks raises the changes counter while the count stays 1, and the tag
        // becomes cell.
        assertTrue((networks()["changes"] as Int) > (wifi["changes"] as Int))
        assertEquals("cell", tag())
        // Once a network was seen, losing all of them is published as none.
        DeviceNetwork.use("none")
        assertEquals(0, networks()["count"])
        assertNull(tag())
    }

    @Test
    fun connectionOwnersAreResolvedAndServed() {
        val server = ServerSocket(0)
        Socket("127.0.0.1", server.localPort).use { client ->
            val owners = Host.call("talvodor", "resolveConnectionOwners", mapOf("connections" to listOf(
                mapOf("protocol" to "tcp", "srcIp" to "127.0.0.1", "srcPort" to client.localPort, "dstIp" to "127.0.0.1", "dstPort" to server.localPort),
                mapOf("protocol" to "tcp", "srcIp" to "127.0.0.1", "srcPort" to 1, "dstIp" to "127.0.0.1", "dstPort" to 2),
                mapOf("srcIp" to "not an address"),
            )))!!.value
            // The first connection belongs to this process, so it resolves to the app's label. The
            // unknown pair and the malformed entry each get an empty string, and the list keeps
            // input order.
            assertEquals(listOf(Host.app.applicationInfo.loadLabel(Host.app.packageManager).toString(), "", ""), owners)

            // The server answers on a local socket: one line of protocol, source address and port,
            // destination address and port, and one line back.
            val owner = ConnectionOwnerServer(service)
            fun ask(line: String) = LocalSocket().use { s ->
                s.connect(LocalSocketAddress(owner.name))
                s.outputStream.write("$line\n".toByteArray())
                s.inputStream.bufferedReader().readLine()
            }
            // The socket server answers with the package name, where resolveConnectionOwners
            // answered with the label.
            assertEquals(Host.app.packageName, ask("tcp 127.0.0.1 ${client.localPort} 127.0.0.1 ${server.localPort}"))
            // A connection with no owner is reported as outside the VPN.
            assertEquals("talvodor:outside-vpn", ask("tcp 127.0.0.1 1 127.0.0.1 2"))
            // Without an owner, DNS to the tunnel's resolver stays unnamed while the system resolves outside the VPN.
            owner.systemOutsideVpn = true
            assertEquals("", ask("udp 10.0.0.2 5000 172.19.0.2 53"))
            // A non-numeric port and an unparsable address both get an empty reply.
            assertEquals("", ask("tcp 127.0.0.1 x 127.0.0.1 2"))
            assertEquals("", ask("tcp bad 1 127.0.0.1 2"))
            // A client silent past the read timeout gets no reply, and no pool thread dies of it.
            val uncaught = ArrayList<Throwable>()
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            // Records uncaught exceptions from any thread; the previous handler is put back after
            // the check.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(uncaught) { uncaught.add(e) } }
            LocalSocket().use { s ->
                s.connect(LocalSocketAddress(owner.name))
                // The client sends nothing, so the server closes without a reply and readLine
                // gives null.
                assertNull(s.inputStream.bufferedReader().readLine())
            }
            // Gives the server's thread time to finish after the timeout, so an exception it
            // throws would already be recorded.
            Thread.sleep(500)
            Thread.setDefaultUncaughtExceptionHandler(previous)
            assertEquals(listOf<Throwable>(), synchronized(uncaught) { ArrayList(uncaught) })
            owner.close()
        }
        server.close()
    }

    @Test
    fun logsAndCountersAreReadBack() {
        val port = freePort()
        start("xray", xrayConfig(port, freePort()), port, "proxy")
        awaitStatus(VpnRunStatus.RUNNING)
        // The dial-failure count comes back as a Long and serves as a baseline.
        val failures = Host.call("talvodor", "getDialFailures")!!.value as Long
        // Dialing a free port through the session's SOCKS inbound is refused with code 5.
        assertEquals(5, socks(port, freePort()).second)
        // One refused dial adds exactly one failure.
        assertTrue(Host.run(5000) { Host.call("talvodor", "getDialFailures")!!.value == failures + 1 })
        // A line appended by the service shows in the logs with the [keqdis] prefix.
        service.appendCoreLog("core line")
        // Flutter hands the handler its own Result, not the wrapper.
        var logs: Any? = null
        (StandInMessenger.INSTANCE.handlers["talvodor"] as MethodChannel.MethodCallHandler)
            .onMethodCall(MethodCall("getXrayLogs", null), object : MethodChannel.Result {
                override fun success(result: Any?) { logs = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { logs = errorCode }
                override fun notImplemented() {}
            })
        // The handler answers asynchronously, so the test polls until the Result has been called.
        assertTrue(Host.run(5000) { logs != null })
        assertTrue((logs as String).contains("[keqdis] core line"))
        NativeLog.i("KEQDIS", "native line")
        assertTrue((Host.call("talvodor", "getNativeLog")!!.value as String).contains("native line"))
        // A watch with no threshold yet doubles from 1 and reports the last threshold crossed.
        var alarms: List<*>? = null
        // 600L shl 20 is 600 MB. Doubling from 1 crosses 1, 2, 4 and so on up to 512, all at or
        // below 600, and stops before 1024, so only 512 MB is reported.
        Thread { alarms = MemoryWatch(0).alarms(600L shl 20) }.apply { isDaemon = true; start(); join(5000) }
        assertEquals(listOf("now above 512 MB"), alarms)
    }

    @Test
    fun configEditsFollowTheirRules() {
        // Quiet levels are raised to info and reported; loud ones are left alone.
        assertEquals("log-level: 'info'" to 3, mihomoSessionLogLevel("log-level: 'error'"))
        assertNull(mihomoSessionLogLevel("{\"log-level\": \"debug\"}"))
        // An xray config with no log level also gets a rewrite, paired with 2; info already set
        // gives null.
        assertEquals(2, xraySessionLogLevel("{}")!!.second)
        assertNull(xraySessionLogLevel("{\"log\":{\"loglevel\":\"info\"}}"))
        // `system` becomes the physical servers, #DIRECT where hosts are resolved.
        val dns = JSONObject(mihomoConfigWithPhysicalDns(
            "{\"dns\":{\"nameserver\":[\"system\",\"1.1.1.1\"],\"direct-nameserver\":[\"system\"]}}",
            listOf("8.8.8.8", "127.0.0.1", "8.8.8.8", "fe80::1", "2001:db8::1"),
        )).getJSONObject("dns")
        assertEquals("[\"8.8.8.8#DIRECT\",\"[2001:db8::1]#DIRECT\",\"1.1.1.1\"]", dns.getJSONArray("nameserver").toString())
        assertEquals("[\"8.8.8.8\",\"[2001:db8::1]\"]", dns.getJSONArray("direct-nameserver").toString())
        // Text that does not parse as JSON comes back unchanged.
        assertEquals("port: 1", mihomoConfigWithPhysicalDns("port: 1", listOf("8.8.8.8")))
        assertNull(usablePhysicalDnsServer("dns.google"))
        // A hostname and the tunnel's own DNS address are not usable, and an IPv4-mapped IPv6
        // address is reduced to its IPv4 form.
        assertNull(usablePhysicalDnsServer("172.19.0.2"))
        assertEquals("9.9.9.9", usablePhysicalDnsServer("::ffff:9.9.9.9"))
        // The TUN's IPv6 address, its prefix defaulting to 128; a bad prefix is skipped.
        assertEquals("fd00::2" to 128, tunIpv6Of("{\"tun\":{\"inet6-address\":[\"10.0.0.1/30\",\"fd00::1/x\",\"fd00::2\"]}}", true))
        // A config without a tun section gives null; with one, file-descriptor is set to the given
        // number.
        assertNull(mihomoConfigWithTunFd("{\"port\":1}", 5))
        assertEquals(7, JSONObject(mihomoConfigWithTunFd("{\"tun\":{\"mtu\":9000}}", 7)!!).getJSONObject("tun").getInt("file-descriptor"))
    }

    @Test
    fun activeHttpInboundRules() {
        // Xray: the http-in tag wins over an earlier local http inbound; an empty user takes the fallback.
        val xray = "{\"inbounds\":[{\"protocol\":\"http\",\"port\":1},{\"protocol\":\"http\",\"tag\":\"http-in\",\"port\":2,\"settings\":{\"accounts\":[{\"user\":\"\",\"pass\":\"x\"}]}}]}"
        // The later inbound tagged http-in wins over the first http inbound. Its empty user is
        // replaced by the fallback fu, while its password x is kept.
        assertEquals(ActiveHttpInbound("fu", 2, "x"), extractActiveHttpInbound(xray, "xray", "fu", "fp"))
        assertNull(extractActiveHttpInbound("{\"inbounds\":[{\"protocol\":\"http\",\"listen\":\"0.0.0.0\",\"port\":3}]}", "xray", "a", "b"))
        // Mihomo: user:pass split at the first colon; YAML text only says whether authentication is on.
        assertEquals(ActiveHttpInbound("a", 4, "b:c"), extractActiveHttpInbound("{\"port\":\"4\",\"authentication\":[\"a:b:c\"]}", "mihomo", "f", "g"))
        // Parsed as YAML, the port 5 is read, but authentication only switches the fallback pair
        // on.
        assertEquals(ActiveHttpInbound("f", 5, "g"), extractActiveHttpInbound("port: 5\nauthentication:\n  - \"x:y\"", "mihomo", "f", "g"))
        // The port is stored as a Long, and an empty user leaves the user key out.
        applyActiveHttpInboundToPrefs(flutterPrefs, ActiveHttpInbound("", 6, "p"))
        assertEquals(6L, flutterPrefs.getLong("flutter.keqdis_active_http_port", 0))
        assertFalse(flutterPrefs.contains("flutter.keqdis_active_http_user"))
    }

    @Test
    fun stopStepsWithoutAControllerDoNothing() {
        // DROP_CONNECTIONS answers false when no controller is present.
        assertEquals(false, StopVpnStep(service, StopVpnStep.DROP_CONNECTIONS)())
        // CLOSE_FGS wraps its outcome in a Result, which is a success even here.
        assertTrue((StopVpnStep(service, StopVpnStep.CLOSE_FGS)() as Result<*>).isSuccess)
    }
}
