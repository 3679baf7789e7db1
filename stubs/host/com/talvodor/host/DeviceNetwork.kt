/*
 * Host stand-in for the device's network: Robolectric's ConnectivityManager holds two bare networks
 * and reports nothing to the registered network callbacks. Here the device has one network at a
 * time, Wi-Fi (from the start), cellular or none, with the capabilities and link properties a phone
 * reports for it (its addresses are configured, never dialled). A switch is reported to the
 * registered callbacks as the system does: the old network lost, then the new one available with
 * its capabilities and its link properties.
 */
package com.talvodor.host

import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkInfo.DetailedState.CONNECTED
import android.net.RouteInfo
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

object DeviceNetwork {
    /** Switches the device to a [kind] network: "wifi", "cellular" or "none". */
    fun use(kind: String) {
        val wifi = when (kind) {
            "wifi" -> true
            "cellular" -> false
            "none" -> null
            else -> error("no network kind $kind (wifi, cellular or none)")
        }
        val cm = Host.app.getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(cm)
        // Robolectric's own reports stop at the capabilities: this host makes them all.
        shadow.setNetworkCallbacksEnabled(false)
        // Robolectric's bare networks have no link properties: they were never reported.
        cm.activeNetwork?.takeIf { cm.getLinkProperties(it) != null }?.let { old ->
            shadow.setNetworkCapabilities(old, null)
            shadow.setLinkProperties(old, null)
            shadow.networkCallbacks.forEach { it.onLost(old) }
        }
        // No active network info also leaves no networks.
        shadow.setActiveNetworkInfo(null)
        if (wifi == null) return
        val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(CONNECTED, type, 0, true, true))
        val network = cm.activeNetwork!!
        val caps = NetworkCapabilities.Builder()
            .addTransportType(if (wifi) TRANSPORT_WIFI else TRANSPORT_CELLULAR)
            .addCapability(NET_CAPABILITY_INTERNET)
            .addCapability(NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NET_CAPABILITY_NOT_VPN)
            .addCapability(NET_CAPABILITY_VALIDATED)
            .apply { if (wifi) addCapability(NET_CAPABILITY_NOT_METERED) }
            .build()
        val (name, address, gateway) = if (wifi) Triple("wlan0", "192.168.1.20", "192.168.1.1")
            else Triple("rmnet0", "10.64.12.7", "10.64.12.1")
        val link = LinkProperties().apply {
            interfaceName = name
            addLinkAddress(LinkAddress(InetAddress.getByName(address), 24))
            addRoute(RouteInfo(null as IpPrefix?, InetAddress.getByName(gateway), name))
            setDnsServers(listOf(InetAddress.getByName(gateway)))
        }
        shadow.setNetworkCapabilities(network, caps)
        shadow.setLinkProperties(network, link)
        shadow.networkCallbacks.forEach {
            it.onAvailable(network)
            it.onCapabilitiesChanged(network, caps)
            it.onLinkPropertiesChanged(network, link)
        }
    }
}
