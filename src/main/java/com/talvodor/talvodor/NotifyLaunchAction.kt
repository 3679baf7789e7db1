/*
 * Forwards launch actions and VPN status snapshots from the activity to the Flutter side over its
 * method channel, when one is set.
 */
package com.talvodor.talvodor

fun notifyLaunchAction(activity: MainActivity, action: String) {
    activity.methodChannel?.invokeMethod("onLaunchAction", mapOf("action" to action))
}

fun notifyVpnSnapshot(activity: MainActivity, status: String) {
    // The local emit runs first and outside the try, so a failing channel call cannot skip it.
    activity.emitVpnSnapshot(status)
    // Failures while sending the status snapshot are ignored.
    try {
        activity.methodChannel?.invokeMethod("onVpnStatusSnapshot", mapOf("status" to status))
    } catch (_: Exception) {}
}
