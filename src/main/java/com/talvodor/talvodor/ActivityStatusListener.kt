/*
 * Receives the VPN service's status changes and hands each, on the UI thread, to the activity's
 * Dart side as a status snapshot.
 */
package com.talvodor.talvodor

class ActivityStatusListener(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(status: String) {
        activity.runOnUiThread { notifyVpnSnapshot(activity, status) }
    }
}
