/*
 * Links the activity to the in-process VPN service: on connect it stores the binder, installs a
 * status listener and starts collecting results; on disconnect it clears both and binds again.
 */
package com.talvodor.talvodor

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import kotlinx.coroutines.launch

class ServiceConnectionListener(private val activity: MainActivity) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        // The cast only holds when the service runs in this process.
        val localBinder = binder as KeqdisVpnService.LocalBinder
        activity.vpnServiceBinder = localBinder
        localBinder.service.statusListener = ActivityStatusListener(activity)
        activity.mainScope.launch { activity.flowCollectorResult() }
    }

    override fun onServiceDisconnected(name: ComponentName) {
        activity.vpnServiceBinder?.service?.statusListener = null
        activity.vpnServiceBinder = null
        activity.serviceBound = false
        activity.ensureVpnServiceBound()
    }
}
