/*
 * Holds the intent keys and values for starting the VPN service, plus helpers that need only a
 * Context: collecting DNS servers from physical networks, rebuilding a connect intent from the
 * last session saved in preferences, and telling from an intent whether a tunnel is wanted. The
 * snapshot helper writes exactly the extras the constants name, with the engine fixed to chain. A
 * bound client uses LocalBinder to have the running service reload a Mihomo config in its
 * coroutine scope and receives a Boolean through a callback.
 */
package com.talvodor.talvodor

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Binder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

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
}
