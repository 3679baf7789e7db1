/*
 * Routes a launcher-shortcut or quick-settings tap to stop, open the app, show the quick-connect
 * window, or start directly. The choice combines the tile status persisted in shared preferences,
 * the service's live status, the replayable start snapshot, VPN consent, and a per-firmware block
 * record. decide first computes a Route and then maps it to a Tap. rememberDirectStartBlocked
 * writes the build fingerprint that decide later compares against. The intent helpers build the
 * intents for the app and the quick-connect window.
 */
package com.talvodor.talvodor

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.util.Log

/**
 * Start/stop policy for launcher shortcuts and the quick-settings tile.
 * Neither has a picker, so they replay the last connected server snapshot.
 */
internal object QuickConnect {
    /**
     * Only Start carries an intent. Both window routes collapse into ConsentActivity.
     */
    sealed interface Tap {
        data class Start(val intent: Intent) : Tap

        object Stop : Tap

        object OpenApp : Tap

        object ConsentActivity : Tap
    }

    enum class Route { STOP, OPEN_APP, CONSENT_WINDOW, BLOCKED_WINDOW, START }

    /**
     * Holds only lowercase values, so both persisted and live statuses are lowercased before
     * membership tests.
     */
    @JvmField
    val ACTIVE_STATUSES = setOf("connected", "running", "connecting", "starting")

    /** Decide the tap's route. Precedence: active tunnel → stop; nothing
     *  replayable → open app; no consent → quick-connect window; a direct
     *  start block recorded for THIS firmware → quick-connect window; else
     *  direct start. With [diag], a stale persisted status is reset first. */
    fun decide(context: Context, tag: String, diag: Boolean): Tap {
        val persisted = persistedStatus(context)
        val live = liveActive()
        // The healing write changes preferences only. The local persisted value keeps its old
        // value, so a stale "connected" with no live tunnel skips STOP and goes on to the start
        // branches.
        if (diag && persisted in ACTIVE_STATUSES && !live) {
            val msg =
                "onClick: stale persisted status '$persisted' " +
                    "(live='${KeqdisVpnService.liveStatus.lowercase()}') → healing and connecting"
            Log.w(tag, msg, null)
            NativeLog.append("WARN", tag, msg, null)
            context
                .getSharedPreferences("keqdis_vpn_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("qs_status", "disconnected")
                .apply()
        }
        // The snapshot is looked up only when the tap will not stop the tunnel. A null result
        // means nothing is replayable.
        val startIntent =
            if (persisted in ACTIVE_STATUSES && live) null else KeqdisVpnService.snapshotStartIntent(context)
        val route =
            when {
                persisted in ACTIVE_STATUSES && live -> Route.STOP
                startIntent == null -> Route.OPEN_APP
                // Consent is checked only for intents that start a tunnel. VpnService.prepare
                // returns non-null while user consent is still required.
                KeqdisVpnService.startsTunnel(startIntent) &&
                    VpnService.prepare(context) != null -> Route.CONSENT_WINDOW
                // A match means a block was recorded on this exact build. After a firmware update
                // the fingerprint differs, so direct start is attempted again.
                context
                    .getSharedPreferences("keqdis_vpn_prefs", Context.MODE_PRIVATE)
                    .getString("qs_direct_start_blocked_on_v2", null) == Build.FINGERPRINT -> Route.BLOCKED_WINDOW
                else -> Route.START
            }
        return when (route) {
            Route.STOP -> Tap.Stop
            Route.OPEN_APP -> {
                if (diag) NativeLog.i(tag, "onClick: no usable server snapshot → opening app")
                Tap.OpenApp
            }
            Route.CONSENT_WINDOW -> {
                if (diag) NativeLog.i(tag, "onClick: no VPN consent → quick connect window")
                Tap.ConsentActivity
            }
            Route.BLOCKED_WINDOW -> {
                if (diag) NativeLog.i(tag, "onClick: this firmware blocks direct start → quick connect window")
                Tap.ConsentActivity
            }
            // This is non-null here because a null startIntent already returned OPEN_APP.
            Route.START -> Tap.Start(startIntent!!)
        }
    }

    /**
     * A missing key and a stored null both read as "disconnected". For example, "Connected"
     * becomes "connected".
     */
    fun persistedStatus(context: Context): String =
        (
            context
                .getSharedPreferences("keqdis_vpn_prefs", Context.MODE_PRIVATE)
                .getString("qs_status", "disconnected")
                ?: "disconnected"
        ).lowercase()

    /** Opens the app either through its launch action or its normal launcher entry. */
    fun openAppIntent(context: Context, launchAction: Boolean): Intent {
        if (launchAction) {
            return MainActivity.launchActionIntent(context)
        }
        // Falls back to an explicit MainActivity intent when the package has no launcher entry.
        // NEW_TASK allows starting it from a non-activity context.
        return (
            context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(context, MainActivity::class.java)
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun quickConnectIntent(context: Context): Intent =
        Intent(context, QuickConnectActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)

    /** Records that direct start is blocked on the current firmware build. */
    fun rememberDirectStartBlocked(context: Context) {
        context
            .getSharedPreferences("keqdis_vpn_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("qs_direct_start_blocked_on_v2", Build.FINGERPRINT)
            .apply()
    }

    /** Forgets the saved session: its preferences and the stored core configs. */
    fun clearData(context: Context) {
        val prefs = context.getSharedPreferences("keqdis_vpn_prefs", Context.MODE_PRIVATE)
        val edit = prefs.edit()
        prefs.all.keys.filter { it.startsWith("qs_last_") }.forEach { edit.remove(it) }
        edit.apply()
        MihomoPayloadReader(context).clearConfigs()
    }

    fun liveActive(): Boolean =
        KeqdisVpnService.liveStatus.lowercase() in ACTIVE_STATUSES
}
