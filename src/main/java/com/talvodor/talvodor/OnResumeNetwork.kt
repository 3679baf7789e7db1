/*
 * Describes the non-VPN network under the current connection as a tag string, and re-emits the VPN
 * snapshot. Every network known to ConnectivityManager becomes a scored candidate and one is
 * picked. The picked network's capabilities and link properties, cached while scoring, are reduced
 * to transport, metered flag, interface, IPv4 subnets, IPv4 default gateways, IPv4 DNS servers and
 * IPv6 prefixes. Any failure along the way yields null.
 */
package com.talvodor.talvodor

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address

fun refreshVpnSnapshot(activity: MainActivity) {
    activity.emitVpnSnapshot()
}

/**
 * Tag describing the physical (non-VPN) network picked as the underlying one,
 * or null when there is none or it can't be read.
 */
fun currentPhysicalNetworkTag(activity: MainActivity): String? {
    val context = activity.applicationContext
    return runCatching {
        // runCatching is inline, so this return null leaves the whole function, not just the
        // block.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        var networks = cm.allNetworks.toList()
        val activeNetwork = cm.activeNetwork
        // The active network always takes part, ahead of the others.
        if (activeNetwork != null && !networks.contains(activeNetwork)) {
            networks = listOf(activeNetwork) + networks
        }
        // Cached so the picked network's details are reused after picking rather than queried
        // again.
        val capsByNetwork = HashMap<Network, NetworkCapabilities>(networks.size)
        val linkByNetwork = HashMap<Network, LinkProperties>(networks.size)
        val candidates = networks.map { network ->
            val caps = runCatching { cm.getNetworkCapabilities(network) }.getOrNull()
            val link = runCatching { cm.getLinkProperties(network) }.getOrNull()
            if (caps != null) capsByNetwork[network] = caps
            if (link != null) linkByNetwork[network] = link
            // A network counts as VPN if it has the VPN transport or lacks NOT_VPN or
            // NOT_RESTRICTED. Without caps it is not VPN, but it is also neither public nor
            // validated.
            val isVpn = caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) ||
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED))
            val public = caps != null &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            val validated = !isVpn && caps != null &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // Ethernet ranks above Wi-Fi, everything else lowest.
            val rank = when {
                caps == null -> 1
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 3
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
                else -> 1
            }
            // A null link gives false for both flags through the == true comparison.
            val hasDefaultRoute = link?.routes?.any { it.isDefaultRoute } == true
            val published = link?.linkAddresses?.isNotEmpty() == true
            UnderlyingCandidate(network, isVpn, public, hasDefaultRoute, published, rank, validated)
        }
        // Null when nothing is picked or when the pick has no cached capabilities.
        val picked = pickPhysicalUnderlying(activeNetwork, candidates) ?: return null
        val caps = capsByNetwork[picked] ?: return null
        // Cellular networks get a bare tag with no addressing details.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            "cell"
        } else {
            val transport = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "eth"
                else -> "other"
            }
            // Metered means the NOT_METERED capability is absent.
            val metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            val link = linkByNetwork[picked]
            val interfaceName = link?.interfaceName ?: ""
            val v4Subnets = ArrayList<String>()
            val v6Prefixes = ArrayList<String>()
            // Byte length tells the family: 4 is IPv4 and 16 is IPv6. A helper returning null
            // skips that address.
            link?.linkAddresses?.forEach { address ->
                val bytes = address.address.address
                if (bytes.size == 4) {
                    ipv4SubnetOf(bytes, address.prefixLength)?.let { v4Subnets.add(it) }
                } else if (bytes.size == 16) {
                    ipv6Prefix64Of(bytes, address.prefixLength)?.let { v6Prefixes.add(it) }
                }
            }
            val gateways = ArrayList<String>()
            link?.routes?.forEach { route ->
                val gateway = route.gateway
                if (route.isDefaultRoute && gateway is Inet4Address && !gateway.isAnyLocalAddress) {
                    gateway.hostAddress?.let { gateways.add(it) }
                }
            }
            val dnsServers = ArrayList<String>()
            link?.dnsServers?.forEach { server ->
                if (server is Inet4Address) {
                    // IPv6 servers are skipped, and usablePhysicalDnsServer can drop an IPv4
                    // server by returning null.
                    usablePhysicalDnsServer(server.hostAddress)?.let { dnsServers.add(it) }
                }
            }
            physicalNetworkTagOf(transport, metered, interfaceName, v4Subnets, gateways, dnsServers, v6Prefixes)
        }
    }.getOrNull()
}
