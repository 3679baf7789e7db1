/*
 * Holds the intent keys and values for starting the VPN service, plus helpers that need only a
 * Context: collecting DNS servers from physical networks, rebuilding a connect intent from the
 * last session saved in preferences, and telling from an intent whether a tunnel is wanted. The
 * snapshot helper writes exactly the extras the constants name, with the engine fixed to chain. A
 * bound client uses LocalBinder to have the running service reload a Mihomo config in its
 * coroutine scope and receives a Boolean through a callback.
 */
package com.talvodor.talvodor

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Binder
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import android.system.OsConstants
import android.text.format.DateUtils
import androidx.core.app.NotificationCompat
import androidx.datastore.core.Api26Impl
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

class KeqdisVpnService : VpnService() {
    companion object {
        const val EXTRA_VPN_BACKEND = "vpn_backend"
        const val BACKEND_XRAY = "xray"
        const val BACKEND_MIHOMO = "mihomo"
        const val EXTRA_CORE_ENGINE = "core_engine"
        const val ACTION_CONNECT = "com.keqdis.vpn.START"

        const val EXTRA_TUNNEL_MODE = "tunnel_mode"
        const val TUNNEL_MODE_TUN = "tun"
        const val TUNNEL_MODE_PROXY = "proxy"
        const val EXTRA_XRAY_CONFIG_PATH = "xray_config_path"
        const val EXTRA_EXCLUDE_PACKAGES = "exclude_packages"
        const val EXTRA_INCLUDE_PACKAGES = "include_packages"
        const val EXTRA_SOCKS_PORT = "socks_port"
        const val ACTION_STOP = "com.keqdis.vpn.STOP"
        const val ACTION_TOGGLE = "com.keqdis.vpn.TOGGLE"
        private const val ACTION_NOTIFICATION_STOP = "com.keqdis.vpn.NOTIFICATION_STOP"
        private const val CONTROL_CHANNEL = "talvodor_vpn"
        private const val CONTROL_NOTIFICATION = 1337

        /** Lowercase name of the service's status, "stopped" while no session is live. */
        @Volatile var liveStatus = "stopped"

        /** elapsedRealtime at which the running session connected, 0 while none is. */
        @Volatile var connectedSince = 0L

        /** elapsedRealtime at which the service last accepted a start request. */
        @Volatile var startAcceptedAt = 0L

        /** Physical networks in use (-1 before any was seen), and how often that set changed. */
        @Volatile var physicalNetworks = -1
        @Volatile var networkChanges = 0

        /** A numeric field of /proc/<pid>/status, such as Threads, or VmRSS in kB. */
        fun procStatusValue(pid: String, key: String): Long? =
            runCatching { statusField(File("/proc/$pid/status").readLines().asSequence(), key) }
                .getOrNull()

        /**
         * DNS servers of the unrestricted, non-VPN networks. Servers of networks without the
         * internet capability come first, then those of internet-capable networks.
         */
        internal fun collectPhysicalDnsServers(context: Context): List<String> {
            // Any Throwable raised while querying the connectivity service gives an empty list
            // instead of propagating to the caller.
            return try {
                val cm =
                    context.getSystemService(ConnectivityManager::class.java)
                        ?: return emptyList()
                // The active network is added before the full list, so toSet (insertion-ordered)
                // drops the duplicate and keeps the active network first in iteration.
                val networks =
                    buildList {
                        cm.activeNetwork?.let { add(it) }
                        addAll(cm.allNetworks)
                    }.toSet()
                val internetDns = LinkedHashSet<String>()
                val otherDns = LinkedHashSet<String>()
                for (n in networks) {
                    val caps = cm.getNetworkCapabilities(n) ?: continue
                    // Networks with VPN transport or without NOT_VPN are skipped, so no VPN's
                    // resolvers are collected, this service's included; restricted networks are
                    // skipped too.
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                    if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) continue
                    if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)) continue
                    val lp = cm.getLinkProperties(n) ?: continue
                    val internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    // A network without the internet capability still counts if it has a default
                    // route and at least one link address; for example, routes present but none
                    // default means it is skipped.
                    val hasUsableRoutes =
                        lp.routes.isNotEmpty() &&
                            lp.routes.any { it.isDefaultRoute } &&
                            lp.linkAddresses.isNotEmpty()
                    if (!internet && !hasUsableRoutes) continue
                    val bucket = if (internet) internetDns else otherDns
                    // Each bucket is a LinkedHashSet, so a server listed by two networks of the
                    // same kind is kept once, in first-seen order.
                    for (dns in lp.dnsServers) {
                        // Addresses whose hostAddress is null, and those that
                        // usablePhysicalDnsServer maps to null, are dropped.
                        val v = dns.hostAddress ?: continue
                        usablePhysicalDnsServer(v)?.let { bucket.add(it) }
                    }
                }
                (otherDns + internetDns).toList()
            } catch (_: Throwable) {
                emptyList()
            }
        }

        /**
         * Builds a start intent from the last session saved in prefs, always on the chain engine.
         *
         * Returns null when the saved backend is neither xray nor mihomo, or the saved
         * config/creds are missing.
         */
        fun snapshotStartIntent(context: Context): Intent? {
            val prefs = context.getSharedPreferences("keqdis_vpn_prefs", Context.MODE_PRIVATE)
            // A missing key falls back to xray; the elvis covers the nullable platform return.
            val backend = prefs.getString("qs_last_backend", BACKEND_XRAY) ?: BACKEND_XRAY
            val snap = if (backend == BACKEND_XRAY || backend == BACKEND_MIHOMO) {
                val config = prefs.getString("qs_last_xray_config", null) ?: return null
                val user = prefs.getString("qs_last_socks_username", null) ?: return null
                val pass = prefs.getString("qs_last_socks_password", null) ?: return null
                // The config path must still exist on disk, so a deleted config file makes the
                // snapshot unusable.
                if (config.isBlank() || user.isBlank() || pass.isBlank() || !File(config).exists()) {
                    return null
                }
                // The tunnel mode defaults to tun and the SOCKS port to 2080 when never saved;
                // blank server name or id are treated as absent.
                SessionSnapshot(
                    backend,
                    prefs.getString("qs_last_tunnel_mode", TUNNEL_MODE_TUN) ?: TUNNEL_MODE_TUN,
                    config,
                    prefs.getInt("qs_last_socks_port", 2080),
                    prefs.getStringSet("qs_last_exclude_packages", emptySet()) ?: emptySet(),
                    prefs.getStringSet("qs_last_include_packages", emptySet()) ?: emptySet(),
                    user,
                    pass,
                    prefs.getString("qs_last_server_name", null)?.takeIf { it.isNotBlank() },
                    prefs.getString("qs_last_server_id", null)?.takeIf { it.isNotBlank() },
                )
            } else null
            val s = snap ?: return null
            return Intent(context, KeqdisVpnService::class.java).apply {
                action = KeqdisVpnService.ACTION_CONNECT
                putExtra(KeqdisVpnService.EXTRA_VPN_BACKEND, s.backend)
                // The engine is always "chain", whatever engine the saved session used.
                putExtra(KeqdisVpnService.EXTRA_CORE_ENGINE, "chain")
                putExtra(KeqdisVpnService.EXTRA_TUNNEL_MODE, s.tunnelMode)
                putExtra(KeqdisVpnService.EXTRA_XRAY_CONFIG_PATH, s.config)
                putExtra(KeqdisVpnService.EXTRA_SOCKS_PORT, s.socksPort)
                // The saved string sets are copied into ArrayLists because putStringArrayListExtra
                // takes an ArrayList.
                putStringArrayListExtra(KeqdisVpnService.EXTRA_EXCLUDE_PACKAGES, ArrayList(s.exclude))
                putStringArrayListExtra(KeqdisVpnService.EXTRA_INCLUDE_PACKAGES, ArrayList(s.include))
                putExtra("socks_username", s.username)
                putExtra("socks_password", s.password)
                // Server name and id extras are written only when present, so readers see them as
                // missing rather than blank.
                if (s.serverName != null) putExtra("server_name", s.serverName)
                if (s.serverId != null) putExtra("server_id", s.serverId)
            }
        }

        fun startsTunnel(intent: Intent): Boolean {
            // Only an explicit "proxy" mode skips the tunnel: "tun" gives true, a missing extra
            // gives true, and any unrecognised value also gives true.
            val tm = intent.getStringExtra(EXTRA_TUNNEL_MODE) ?: TUNNEL_MODE_TUN
            return tm != TUNNEL_MODE_PROXY
        }
    }

    data class NotifBodyPrefs(val showUptime: Boolean, val showSpeed: Boolean)

    /**
     * Declared inner so it can reach the enclosing service's serviceScope and its
     * reloadMihomoConfig.
     */
    inner class LocalBinder : Binder() {
        val service: KeqdisVpnService get() = this@KeqdisVpnService

        /** Reloads the Mihomo config in the background and reports the result on the main thread. */
        fun reloadMihomoConfig(
            config: String,
            serverName: String?,
            serverId: String?,
            done: (Boolean) -> Unit,
        ) {
            // The reload runs in the service's scope, so it outlives the caller's frame; the
            // result is passed to done only after switching to Dispatchers.Main.
            serviceScope.launch {
                val ok = this@KeqdisVpnService.reloadMihomoConfig(config, serverName, serverId)
                withContext(Dispatchers.Main) { done(ok) }
            }
        }
    }

    /**
     * How the session's core is launched, kept so that it can be revived: binary, run file, kind,
     * log level, port, label.
     */
    private class CoreLaunch(
        val binary: String, val runFile: String, val kind: String, val level: Int, val port: Int,
        val label: String,
    )

    val serviceScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
            KeqdisVpnServiceExceptionHandler(CoroutineExceptionHandler)
    )

    /** Serialises starts, stops, reloads and the handling of a core's exit. */
    val opMutex = Mutex()

    /** Bumped by every start and stop request; a request whose number is stale gives way. */
    val sessionSeq = AtomicLong()

    @Volatile var status = VpnRunStatus.STOPPED
    @Volatile var lastError: String? = null
    @Volatile var xrayPid = -1
    @Volatile var lastCoreKind: String? = null
    @Volatile var coreCredentials: ProxyCredentials? = null
    @Volatile var serverName: String? = null
    @Volatile var statusListener: ((String) -> Unit)? = null
    @Volatile var cleanupDone = true
    val memoryWatch = MemoryWatch()
    val downloadTotal = AtomicLong()
    val uploadTotal = AtomicLong()
    val downloadSpeed = AtomicLong()
    val uploadSpeed = AtomicLong()

    private val binder = LocalBinder()
    private val networkWatch = PhysicalNetworkWatch()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var notificationReceiver: BroadcastReceiver? = null
    private var tun: ParcelFileDescriptor? = null
    private var ownerServer: ConnectionOwnerServer? = null
    private var statsJob: Job? = null
    private var monitorJob: Job? = null
    private var mihomoApi: Pair<Int, String>? = null
    private var launch: CoreLaunch? = null
    private var revived = false
    private var sessionConfigPath: String? = null

    override fun onCreate() {
        super.onCreate()
        watchPhysicalNetworks()
    }

    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> acceptStart(intent, startId)
            ACTION_STOP -> {
                val seq = sessionSeq.incrementAndGet()
                serviceScope.launch {
                    opMutex.withLock { stopVpnForStartCommand(this@KeqdisVpnService, startId, seq) }
                }
            }
            // A live session stops; otherwise the last session starts again, or the service stops.
            ACTION_TOGGLE -> {
                val start = if (QuickConnect.liveActive()) null else snapshotStartIntent(this)
                return onStartCommand(start ?: Intent(ACTION_STOP), flags, startId)
            }
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        val seq = sessionSeq.incrementAndGet()
        serviceScope.launch { opMutex.withLock { stopVpnOnRevoke(this@KeqdisVpnService, seq) } }
    }

    override fun onDestroy() {
        networkCallback?.let {
            val cm = getSystemService(ConnectivityManager::class.java)
            runCatching { cm.unregisterNetworkCallback(it) }
        }
        unregisterNotificationReceiver()
        cleanup()
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun acceptStart(intent: Intent, startId: Int) {
        startAcceptedAt = SystemClock.elapsedRealtime()
        val seq = sessionSeq.incrementAndGet()
        val backend = intent.getStringExtra(EXTRA_VPN_BACKEND) ?: BACKEND_XRAY
        val engine = intent.getStringExtra(EXTRA_CORE_ENGINE) ?: "chain"
        val credentials = ProxyCredentials(
            intent.getStringExtra("socks_username").orEmpty(),
            intent.getStringExtra("socks_password").orEmpty(),
        )
        coreCredentials = credentials
        serverName = intent.getStringExtra("server_name")
        getSharedPreferences("keqdis_vpn_prefs", Context.MODE_PRIVATE).edit()
            .putString("core_socks_username", credentials.username)
            .putString("core_socks_password", credentials.password)
            .apply()
        Api26Impl.channel(this, CONTROL_CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW)
        startForeground(CONTROL_NOTIFICATION, buildControlNotification("", false, false))
        registerNotificationReceiver()
        serviceScope.launch {
            opMutex.withLock {
                startSessionBody(
                    startId, seq,
                    intent.getStringExtra(EXTRA_XRAY_CONFIG_PATH).orEmpty(),
                    intent.getIntExtra(EXTRA_SOCKS_PORT, 2080),
                    intent.getStringArrayListExtra(EXTRA_EXCLUDE_PACKAGES) ?: arrayListOf(),
                    intent.getStringArrayListExtra(EXTRA_INCLUDE_PACKAGES) ?: arrayListOf(),
                    engine, backend,
                    intent.getStringExtra(EXTRA_TUNNEL_MODE) ?: TUNNEL_MODE_TUN,
                    "session $seq, $backend via $engine",
                )
            }
        }
    }

    /**
     * Runs a start; a failure ends the session in ERROR with its reason, unless a newer request
     * superseded this start, which then only gives way.
     */
    internal suspend fun startGuarded(startId: Int, seq: Long, block: suspend () -> Unit) {
        val superseded = SessionSeqMismatch(this, seq)
        if (superseded()) return
        try {
            block()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            monitorJob?.cancel()
            cleanup()
            if (superseded()) return
            val message = e.message ?: e.toString()
            NativeLog.e("KEQDIS", "start failed: $message", e)
            syncFlutterActiveHttpInbound(null)
            setStatus(VpnRunStatus.ERROR, message)
            StopVpnStep(this, StopVpnStep.CLOSE_FGS)()
            unregisterNotificationReceiver()
            cleanupDone = true
            stopSelf(startId)
        }
    }

    internal suspend fun startVpnWithXray(
        startId: Int, seq: Long, configPath: String, socksPort: Int,
        excludePkgs: ArrayList<String>, includePkgs: ArrayList<String>,
        coreKind: String, tunnelMode: String, logNote: String,
    ) {
        // A start over a live session replaces it.
        endSession()
        revived = false
        setStatus(VpnRunStatus.STARTING, null)
        val mihomo = coreKind == BACKEND_MIHOMO
        val config = File(configPath).readText()
        if (tunnelMode == TUNNEL_MODE_TUN) {
            tun = establishTun(config, mihomo, excludePkgs, includePkgs)
                ?: error("the system did not establish the VPN interface")
        }
        val (text, level) = prepareConfig(config, mihomo)
        val runFile = if (mihomo) writeSessionFile(configPath, text).getOrThrow()
            else File(File(configPath).parentFile, "xray_session_run.json")
                .apply { writeText(text) }
        val binaryName = if (mihomo) "libmihomo.so" else "libxray.so"
        val binary = File(applicationInfo.nativeLibraryDir, binaryName).path
        launch = CoreLaunch(binary, runFile.path, coreKind, level, socksPort, logNote)
        sessionConfigPath = configPath
        lastCoreKind = coreKind
        xrayPid = launchCore(SessionSeqMismatch(this, seq))
        mihomoApi = if (mihomo) controllerOf(text) else null
        syncFlutterActiveHttpInbound(activeHttpInboundOf(text, coreKind))
        if (tun != null) {
            ownerServer = runCatching { ConnectionOwnerServer(this) }
                .onFailure { NativeLog.e("KEQDIS", "owner server failed: $it", it) }.getOrNull()
        }
        connectedSince = SystemClock.elapsedRealtime()
        setStatus(VpnRunStatus.RUNNING, null)
        notifyControl()
        statsJob = serviceScope.launch { statsLoop() }
        watchCore(xrayPid)
        cleanupDone = false
    }

    /**
     * The config as the core runs it, and the log level to keep: quiet levels raised to info,
     * `system` DNS replaced and the TUN handed over (Mihomo).
     */
    private fun prepareConfig(config: String, mihomo: Boolean): Pair<String, Int> {
        // A level left alone is kept whole: the core filters it itself.
        val (leveled, level) =
            (if (mihomo) mihomoSessionLogLevel(config) else xraySessionLogLevel(config))
                ?: (config to 0)
        if (!mihomo) return leveled to level
        var text = mihomoConfigWithPhysicalDns(leveled, physicalDns())
        tun?.let {
            text = mihomoConfigWithTunFd(text, it.fd)
                ?: error("the mihomo config has no tun section")
        }
        return text to level
    }

    @Suppress("UNCHECKED_CAST")
    private fun physicalDns(): List<String> =
        (networkWatch.cachedPhysicalDns() as List<String>)
            .ifEmpty { collectPhysicalDnsServers(this) }

    private fun establishTun(
        config: String, mihomo: Boolean, exclude: List<String>, include: List<String>,
    ): ParcelFileDescriptor? {
        val builder = Builder().setSession(serverName ?: "VPN").setMtu(1400)
            .addAddress("172.19.0.1", 30).addRoute("0.0.0.0", 0).addDnsServer("172.19.0.2")
        // IPv6 is routed only when the config gives the tunnel an IPv6 address.
        runCatching { tunIpv6Of(config, mihomo) }.getOrNull()?.let { (address, prefix) ->
            builder.addAddress(address, prefix).addRoute("::", 0)
        }
        // An include list wins; otherwise all apps but the excluded ones and this one go through.
        if (include.isNotEmpty()) {
            include.forEach { runCatching { builder.addAllowedApplication(it) } }
        } else {
            (exclude + packageName).forEach { runCatching { builder.addDisallowedApplication(it) } }
        }
        return builder.establish()
    }

    /** Starts the session's core and waits up to 10 s for its port; returns its pid. */
    private suspend fun launchCore(superseded: () -> Boolean): Int {
        val l = launch ?: error("no core to launch")
        val pid = NativeHelper.startCore(
            l.binary, l.runFile, filesDir.absolutePath, l.kind, "[${l.kind}] ", l.level, l.label,
        )
        if (pid <= 0) error("the core did not start" + logTail(coreLogLines()))
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!probeLocalPort(l.port)) {
            val failure = when {
                superseded() -> "start superseded"
                !File("/proc/$pid").exists() -> "the core exited during start"
                System.nanoTime() > deadline -> "the core did not open port ${l.port}"
                else -> null
            }
            if (failure != null) {
                Process.killProcess(pid)
                error(failure + logTail(coreLogLines()))
            }
            delay(100)
        }
        return pid
    }

    private fun watchCore(pid: Int) {
        monitorJob = serviceScope.launch { XrayExitMonitor(pid, this@KeqdisVpnService, pid)() }
    }

    /** Starts the core again once per session after it died on its own. */
    internal suspend fun reviveCore(deadPid: Int): Boolean {
        if (revived) return false
        revived = true
        appendCoreLog("reviving the core once after pid $deadPid died")
        val pid = runCatching { launchCore { false } }.getOrElse { return false }
        xrayPid = pid
        watchCore(pid)
        return true
    }

    private fun coreLogLines(): ArrayList<String> =
        ArrayList(
            runCatching { File(filesDir, "core_logs.txt").readLines().takeLast(50) }
                .getOrDefault(emptyList()),
        )

    /** Writes the app's own remarks into the core log, between the core's lines. */
    fun appendCoreLog(vararg lines: String) {
        runCatching {
            File(filesDir, "core_logs.txt").appendText(lines.joinToString("") { "[keqdis] $it\n" })
        }
    }

    fun setStatus(newStatus: VpnRunStatus, message: String?) {
        status = newStatus
        lastError = message
        liveStatus = newStatus.name.lowercase(Locale.ROOT)
        if (newStatus != VpnRunStatus.RUNNING) connectedSince = 0L
        getSharedPreferences("keqdis_vpn_prefs", Context.MODE_PRIVATE).edit()
            .putString("qs_status", liveStatus).apply()
        statusListener?.invoke(liveStatus)
        HomeWidget.refresh(this)
    }

    /**
     * Ends the running core: Mihomo first drops its connections and DNS cache, then the core gets
     * SIGTERM and 3 s.
     */
    private suspend fun endSession() {
        if (lastCoreKind == BACKEND_MIHOMO && xrayPid > 0) {
            StopVpnStep(this, StopVpnStep.DROP_CONNECTIONS)()
            StopVpnStep(this, StopVpnStep.FLUSH_DNS)()
        }
        monitorJob?.cancel()
        val pid = xrayPid
        xrayPid = -1
        if (pid > 0) {
            Process.sendSignal(pid, OsConstants.SIGTERM)
            awaitProcessExitOrKill(pid)
        }
        cleanup()
    }

    /** Closes what a session holds: stats, owner server, TUN, and a core still running. */
    internal fun cleanup() {
        statsJob?.cancel()
        runCatching { ownerServer?.close() }
        ownerServer = null
        runCatching { tun?.close() }
        tun = null
        val pid = xrayPid
        xrayPid = -1
        if (pid > 0) Process.killProcess(pid)
        mihomoApi = null
        downloadSpeed.set(0)
        uploadSpeed.set(0)
    }

    internal suspend fun stopVpn(startId: Int?, stopSeq: Long) {
        // A start requested after this stop wins, also one that came while the session ended.
        if (sessionSeq.get() != stopSeq) return
        endSession()
        if (sessionSeq.get() != stopSeq) return
        coreCredentials = null
        syncFlutterActiveHttpInbound(null)
        setStatus(VpnRunStatus.STOPPED, null)
        StopVpnStep(this, StopVpnStep.CLOSE_FGS)()
        unregisterNotificationReceiver()
        cleanupDone = true
        if (startId != null) stopSelf(startId) else stopSelf()
    }

    fun syncFlutterActiveHttpInbound(http: ActiveHttpInbound?) =
        applyActiveHttpInboundToPrefs(
            getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE), http,
        )

    private fun activeHttpInboundOf(text: String, coreKind: String) =
        extractActiveHttpInbound(
            text, coreKind, coreCredentials?.username.orEmpty(),
            coreCredentials?.password.orEmpty(),
        )

    fun mihomoApiCredentials(): Pair<Int, String>? = mihomoApi

    /** Mihomo's controller port and secret from a JSON config. */
    private fun controllerOf(text: String): Pair<Int, String>? =
        runCatching { JSONObject(text) }.getOrNull()
            ?.let { mihomoApiOf(it.optString("external-controller"), it.optString("secret")) }

    /** Hands Mihomo's controller a new config to run; true when it took it. */
    fun putMihomoConfig(port: Int, secret: String, text: String): Boolean = runCatching {
        val conn =
            URL("http://127.0.0.1:$port/configs?force=true").openConnection() as HttpURLConnection
        conn.requestMethod = "PUT"
        conn.doOutput = true
        conn.connectTimeout = 3000
        conn.readTimeout = 10000
        conn.setRequestProperty("Authorization", "Bearer $secret")
        conn.setRequestProperty("Content-Type", "application/json")
        try {
            conn.outputStream.use {
                it.write(JSONObject().put("payload", text).toString().toByteArray())
            }
            conn.responseCode in 200..299
        } finally {
            conn.disconnect()
        }
    }.getOrDefault(false)

    /** Switches a running Mihomo session to [config] without restarting the core. */
    internal suspend fun reloadMihomoConfig(
        config: String, serverName: String?, serverId: String?,
    ): Boolean = opMutex.withLock {
        val api = mihomoApi
        val path = sessionConfigPath
        if (status != VpnRunStatus.RUNNING || lastCoreKind != BACKEND_MIHOMO || api == null ||
            path == null
        ) {
            return@withLock false
        }
        val text =
            runCatching { prepareConfig(config, true).first }.getOrElse { return@withLock false }
        if (!putFinalMihomoConfig(this, api.first, api.second, text)) return@withLock false
        // The new config becomes the session's: a revive and a quick-connect replay use it.
        File(path).writeText(config)
        writeSessionFile(path, text)
        mihomoApi = controllerOf(text) ?: api
        this.serverName = serverName
        syncFlutterActiveHttpInbound(activeHttpInboundOf(text, BACKEND_MIHOMO))
        getSharedPreferences("keqdis_vpn_prefs", Context.MODE_PRIVATE).edit()
            .putString("qs_last_server_name", serverName)
            .putString("qs_last_server_id", serverId).apply()
        notifyControl()
        true
    }

    internal fun runningNotificationBody(): String {
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val show = NotifBodyPrefs(
            prefs.getBoolean("flutter.keqdis_notif_uptime", true),
            prefs.getBoolean("flutter.keqdis_notif_speed", true),
        )
        val since = connectedSince
        return listOfNotNull(
            if (show.showUptime && since > 0) {
                DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - since) / 1000)
            } else null,
            if (show.showSpeed) {
                "↓ ${formatSpeed(downloadSpeed.get())}  ↑ ${formatSpeed(uploadSpeed.get())}"
            } else null,
        ).joinToString(" · ")
    }

    /**
     * The foreground notification: the server or progress, [body], a Disconnect action; silent
     * unless [alert].
     */
    internal fun buildControlNotification(
        body: String, connected: Boolean, alert: Boolean,
    ): Notification {
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val builder = NotificationCompat.Builder(this, CONTROL_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(if (connected) serverName ?: "VPN connected" else "Connecting…")
            .setContentText(body)
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(this, 0, QuickConnect.openAppIntent(this, false), flags),
            )
            .addAction(0, "Disconnect", PendingIntent.getBroadcast(
                this, 0, Intent(ACTION_NOTIFICATION_STOP).setPackage(packageName), flags,
            ))
        builder.mSilent = !alert
        return builder.build()
    }

    internal fun notifyControl() {
        getSystemService(NotificationManager::class.java)
            .notify(
                CONTROL_NOTIFICATION,
                buildControlNotification(runningNotificationBody(), true, false),
            )
    }

    private fun registerNotificationReceiver() {
        if (notificationReceiver != null) return
        notificationReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val seq = sessionSeq.incrementAndGet()
                serviceScope.launch { opMutex.withLock { stopVpn(null, seq) } }
            }
        }.also {
            Api26Impl.registerReceiver(
                this, it, IntentFilter(ACTION_NOTIFICATION_STOP), null,
                Context.RECEIVER_NOT_EXPORTED,
            )
        }
    }

    fun unregisterNotificationReceiver() {
        notificationReceiver?.let { runCatching { unregisterReceiver(it) } }
        notificationReceiver = null
    }

    /**
     * Feeds every network's reports into the PhysicalNetworkWatch and publishes its count and
     * changes.
     */
    private fun watchPhysicalNetworks() {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network, caps: NetworkCapabilities,
            ) = update {
                val vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                capsByNet[network] = `PhysicalNetworkWatch$ReportedCaps`(vpn, hasInternet)
                if (hasInternet && !vpn) internet.add(network) else internet.remove(network)
                recomputeRoute(network)
            }

            override fun onLinkPropertiesChanged(network: Network, link: LinkProperties) = update {
                linkByNet[network] = `PhysicalNetworkWatch$ReportedLink`(
                    link.routes.any { it.isDefaultRoute },
                    link.linkAddresses.isNotEmpty(),
                    ArrayList(link.dnsServers.mapNotNull { it.hostAddress }),
                )
                recomputeRoute(network)
            }

            override fun onLost(network: Network) = update {
                capsByNet.remove(network)
                linkByNet.remove(network)
                internet.remove(network)
                recomputeRoute(network)
            }

            private fun update(change: PhysicalNetworkWatch.() -> Unit) =
                synchronized(networkWatch) {
                networkWatch.change()
                networkWatch.sync()
                physicalNetworks = networkWatch.count
                networkChanges = networkWatch.changes
            }
        }
        // VPN networks are watched too, so that they can be told apart.
        val request = NetworkRequest.Builder()
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        runCatching { cm.registerNetworkCallback(request, callback) }
            .onSuccess { networkCallback = callback }
    }
}

/*
 * Reads which local HTTP proxy inbound an engine config exposes and mirrors its port and
 * credentials into SharedPreferences under flutter-prefixed keys. extractActiveHttpInbound parses
 * the config into an ActiveHttpInbound or null, and applyActiveHttpInboundToPrefs writes that
 * result or clears the keys when it is null.
 */

/**
 * Writes the port, or removes all three keys when the inbound is null or its port is outside
 * 1..65535.
 */
fun applyActiveHttpInboundToPrefs(
    prefs: SharedPreferences,
    http: ActiveHttpInbound?
) {
    val e = prefs.edit()
    val port = http?.port
    val ok = port != null && http != null && port in 1..65535
    if (!ok) {
        e.remove("flutter.keqdis_active_http_port")
            .remove("flutter.keqdis_active_http_user")
            .remove("flutter.keqdis_active_http_pass")
            .apply()
        return
    }
    // The port is stored as a Long.
    e.putLong("flutter.keqdis_active_http_port", port!!.toLong())
    // Both credentials are kept only when both are non-empty; otherwise both keys are removed so
    // stale values do not remain.
    if (http.username.isNotEmpty() && http.password.isNotEmpty()) {
        e.putString("flutter.keqdis_active_http_user", http.username)
            .putString("flutter.keqdis_active_http_pass", http.password)
    } else {
        e.remove("flutter.keqdis_active_http_user")
            .remove("flutter.keqdis_active_http_pass")
    }
    e.apply()
}

fun extractActiveHttpInbound(
    json: String?,
    engine: String,
    fallbackUser: String,
    fallbackPass: String
): ActiveHttpInbound? {
    val raw = json?.trim().orEmpty()
    if (raw.isEmpty()) return null
    // Unparseable JSON gives a null obj rather than an exception, which lets the mihomo branch
    // fall back to text matching.
    val obj = runCatching { JSONObject(raw) }.getOrNull()

    if (engine == "mihomo") {
        if (obj != null) {
            // The port is read as a number first, then as a numeric string.
            val http = obj.optInt("port", 0).takeIf { it in 1..65535 }
                ?: obj.optString("port").toIntOrNull()?.takeIf { it in 1..65535 }
                ?: return null
            val auth = obj.optJSONArray("authentication")
            if (auth == null || auth.length() == 0) {
                return ActiveHttpInbound(username = "", port = http, password = "")
            }
            // Only the first "user:pass" entry is used, split at its first colon. For example,
            // "a:b:c" gives user "a" and password "b:c". An entry with no colon, or one that
            // starts with a colon, uses the fallbacks.
            val userPass = auth.optString(0)
            val colon = userPass.indexOf(':')
            return if (colon > 0) {
                ActiveHttpInbound(
                    username = userPass.substring(0, colon),
                    port = http,
                    password = userPass.substring(colon + 1)
                )
            } else {
                ActiveHttpInbound(username = fallbackUser, port = http, password = fallbackPass)
            }
        }
        // اگر JSON نیست، پورت را با الگو از متن بگیر
        val m = Regex("""(?m)^port:\s*['"]?(\d+)""").find(raw) ?: return null
        val port = m.groupValues.getOrNull(1)?.toIntOrNull()?.takeIf { it in 1..65535 }
            ?: return null
        // The credentials themselves are not parsed from text; an "authentication:" line only
        // switches to the fallbacks.
        val hasAuth = Regex("""(?m)^authentication:""").containsMatchIn(raw)
        return if (hasAuth) {
            ActiveHttpInbound(username = fallbackUser, port = port, password = fallbackPass)
        } else {
            ActiveHttpInbound(username = "", port = port, password = "")
        }
    }

    // فقط وقتی obj واقعاً JSON خوانده شده باشد
    if (obj == null) return null

    val inbounds = obj.optJSONArray("inbounds") ?: return null
    var picked: JSONObject? = null
    for (i in 0 until inbounds.length()) {
        val ib = inbounds.optJSONObject(i) ?: continue
        if (ib.optString("protocol") != "http") continue
        if (ib.optString("tag") == "http-in") {
            picked = ib
            break
        }
        val listen = ib.optString("listen")
        if (picked == null && (listen.isEmpty() || listen == "127.0.0.1")) {
            picked = ib
        }
    }
    val hi = picked ?: return null
    val port = hi.optInt("port", 0).takeIf { it in 1..65535 } ?: return null

    val settings = hi.optJSONObject("settings")
    val accounts: JSONArray? = settings?.optJSONArray("accounts")
    if (accounts == null || accounts.length() == 0) {
        return ActiveHttpInbound(username = "", port = port, password = "")
    }
    val first = accounts.optJSONObject(0)
    // Only the first account is read, and an empty user or pass is replaced separately by its
    // fallback.
    val u = first?.optString("user").orEmpty().ifEmpty { fallbackUser }
    val p = first?.optString("pass").orEmpty().ifEmpty { fallbackPass }
    return ActiveHttpInbound(username = u, port = port, password = p)
}
