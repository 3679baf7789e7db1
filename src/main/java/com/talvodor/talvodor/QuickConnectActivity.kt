/*
 * The quick-connect window: a see-through activity that asks for VPN consent when a tunnel needs
 * it, then starts the last session's snapshot and closes. Without a snapshot it opens the app
 * instead. Being in the foreground, it can also start the service where the firmware blocked a
 * start from the widget.
 */
package com.talvodor.talvodor

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle

class QuickConnectActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val start = KeqdisVpnService.snapshotStartIntent(this)
        if (start == null) {
            startActivity(QuickConnect.openAppIntent(this, false))
            finish()
            return
        }
        val consent = if (KeqdisVpnService.startsTunnel(start)) VpnService.prepare(this) else null
        if (consent != null) startActivityForResult(consent, REQUEST_CONSENT)
        else startSession(start)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val start = KeqdisVpnService.snapshotStartIntent(this)
        val accepted = requestCode == REQUEST_CONSENT && resultCode == RESULT_OK
        if (accepted && start != null) startSession(start) else finish()
    }

    private fun startSession(start: Intent) {
        startForegroundService(start)
        finish()
    }

    private companion object {
        const val REQUEST_CONSENT = 1
    }
}
