/*
 * Maps each connection record to the label of the app that owns it, using ConnectivityManager's
 * owner-UID lookup; the output keeps the input's order and length.
 */
package com.talvodor.talvodor

import android.content.Context
import android.net.ConnectivityManager
import android.system.OsConstants
import java.net.InetAddress
import java.net.InetSocketAddress

internal suspend fun resolveConnectionNames(activity: MainActivity, items: List<Map<String, Any?>>): List<String> {
    val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val names = ArrayList<String>(items.size)
    for (item in items) {
        try {
            // Anything other than a case-insensitive "udp", including a missing protocol, is
            // looked up as TCP.
            val proto = if ((item["protocol"] as? String)?.lowercase() == "udp") OsConstants.IPPROTO_UDP else OsConstants.IPPROTO_TCP
            val local = InetSocketAddress(InetAddress.getByName(item["srcIp"] as String), (item["srcPort"] as Number).toInt())
            val remote = InetSocketAddress(InetAddress.getByName(item["dstIp"] as String), (item["dstPort"] as Number).toInt())
            val uid = cm.getConnectionOwnerUid(proto, local, remote)
            names.add(if (uid == -1) "" else activity.labelForUid(uid))
        } catch (_: Throwable) {
            // Missing or mistyped keys, bad addresses or a refused lookup give an empty name, the
            // same as an unowned socket (UID -1), so the batch still completes.
            names.add("")
        }
    }
    return names
}
