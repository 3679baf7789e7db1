/*
 * Drives the home-screen widget, its tap routing and the quick-connect window under Robolectric,
 * with the host app launched before each test. The helpers write a VPN status into both the
 * persisted qs_status preference and the service's live field, push widget data and a session
 * snapshot through the talvodor channel, and tap a widget and then drain the main looper.
 * Host.run(3000) comes wherever a delayed settle re-render must have happened, and tearDown kills
 * the core processes a test left running.
 */
package com.talvodor.talvodor

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import com.talvodor.host.Host
import com.talvodor.host.tapWidget
import com.talvodor.host.widgetTexts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeWidgetTest {
    private val app get() = Host.app
    /**
     * keqdis_vpn_prefs holds the status, last-server and blocked-start keys the widget and tap
     * code read; the tests write with commit() so values are stored before the next render.
     */
    private val vpn get() = app.getSharedPreferences("keqdis_vpn_prefs", 0)
    private val manager get() = shadowOf(AppWidgetManager.getInstance(app))
    private val server = mapOf("key" to "k", "name" to "Frankfurt", "flag" to "DE", "ping" to "42 ms")
    /**
     * The expected title: the flag emoji for the server's "DE" flag, a space, then the server
     * name.
     */
    private val de = "\uD83C\uDDE9\uD83C\uDDEA Frankfurt"

    private fun widget() = manager.createWidget(HomeWidgetProvider::class.java, R.layout.widget_glass)
    /**
     * Both statuses are set, because a persisted active status without a live session shows as
     * off.
     */
    private fun status(s: String) { vpn.edit().putString("qs_status", s).commit(); KeqdisVpnService.liveStatus = s }
    /**
     * Sends colors and the current server through the channel, which re-renders every widget the
     * tests then read.
     */
    private fun store() = Host.call("talvodor", "updateHomeWidget", mapOf("colors" to mapOf("primary" to 0xFF3366CC.toInt()), "server" to server))
    /**
     * Saves a session snapshot in the given tunnel mode, so a tap has a session to start.
     */
    private fun snapshot(mode: String) = Host.call("talvodor", "syncSessionSnapshot",
        mapOf("xrayConfig" to "{}", "socksPort" to 1080, "socksUsername" to "u", "socksPassword" to "p", "tunnelMode" to mode))
    /**
     * A tap's start or activity launch runs on the main looper, so it is idled before any
     * assertion.
     */
    private fun tapped(id: Int) = tapWidget(id).also { shadowOf(Looper.getMainLooper()).idle() }

    @Before
    fun setUp() {
        Host.install()
        Host.launch(null)
    }

    @After
    fun tearDown() { NativeHelper.killOrphans() }

    @Test
    fun updateHomeWidgetRendersEveryWidgetAndSettlesAChange() {
        val ids = manager.createWidgets(HomeWidgetProvider::class.java, R.layout.widget_glass, 2)
        store()
        // The primary color is stored as an int under color_primary in keqdis_widget.
        assertEquals(0xFF3366CC.toInt(), app.getSharedPreferences("keqdis_widget", 0).getInt("color_primary", 0))
        for (id in ids) assertEquals(listOf(de, "Disconnected"), widgetTexts(id))
        status("connecting")
        store()
        // The back slot keeps the previous look until the settle re-render hides it.
        assertEquals(listOf(de, "Disconnected", de, "Connecting…"), widgetTexts(ids[0]))
        // After the settle only the new look is left, checked on the second widget, which got the
        // same change.
        Host.run(3000)
        assertEquals(listOf(de, "Connecting…"), widgetTexts(ids[1]))
        status("running")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65))
        // connectedSince 65 000 ms before now makes the timer read 01:05, one minute and five
        // seconds.
        KeqdisVpnService.connectedSince = SystemClock.elapsedRealtime() - 65_000
        store()
        // The running look shows name, elapsed time and the server's ping, with the connecting
        // look still in the back slot until the settle.
        assertEquals(listOf(de, "01:05", "42 ms", de, "Connecting…"), widgetTexts(ids[0]))
        Host.run(3000)
        status("error")
        store()
        Host.run(3000)
        assertEquals(listOf(de, "Connection error"), widgetTexts(ids[0]))
    }

    @Test
    fun tileServerNameWinsOnlyUnderAnotherKey() {
        val id = widget()
        vpn.edit().putString("qs_last_server_name", "Frankfurt").putString("qs_last_server_id", "k").commit()
        store()
        assertEquals(listOf(de, "Disconnected"), widgetTexts(id))
        // The tile's last-server name is used only when its id differs from the widget's server
        // key: id k matched key k above, so the flagged name stayed; id p shows Paris.
        vpn.edit().putString("qs_last_server_name", "Paris").putString("qs_last_server_id", "p").commit()
        store()
        assertEquals(listOf("Paris", "Disconnected"), widgetTexts(id))
    }

    @Test
    fun lookOfMapsStatuses() {
        // Both connected and running map to ON; starting maps to CONNECTING.
        for ((s, look) in mapOf("starting" to "CONNECTING", "connected" to "ON", "running" to "ON", "error" to "ERROR", "stopped" to "OFF"))
            assertEquals(look, HomeWidget.lookOf(s).name)
        // A persisted active status without a live session shows as off.
        vpn.edit().putString("qs_status", "connected").commit()
        assertEquals(listOf("Disconnected"), widgetTexts(widget()))
    }

    @Test
    fun widgetLifecycleRendersAndForgetsDeletedWidgets() {
        val id = widget()
        val prefs = app.getSharedPreferences("keqdis_widget", 0)
        // Each widget's look is kept under w<id>_look, and a new widget starts OFF.
        assertEquals("OFF", prefs.getString("w${id}_look", null))
        status("connecting")
        // Changing options re-renders the widget, putting the new look beside the old one until
        // the settle.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, Bundle())
        assertEquals(listOf("Disconnected", "Connecting…"), widgetTexts(id))
        manager.getAppWidgetProviderFor(id).onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // The pending settle is cancelled too: it would paint the widget again.
        Host.run(3000)
        assertTrue(prefs.all.keys.none { it.startsWith("w${id}_") })
    }

    @Test
    fun widgetButtonStartsStopsAndRemembersABlockedStart() {
        // A null prepare result means consent is already given, so the tap may start the service
        // directly.
        ShadowVpnService.setPrepareResult(null)
        snapshot("tun")
        val id = widget()
        tapped(id)
        val start = shadowOf(app).nextStartedService
        assertEquals(KeqdisVpnService.snapshotStartIntent(app)!!.toUri(0), start.toUri(0))
        // The service never got the start: the firmware is remembered and the window takes over.
        Host.run(3000)
        // The blocked start is keyed by Build.FINGERPRINT under qs_direct_start_blocked_on_v2.
        assertEquals(Build.FINGERPRINT, vpn.getString("qs_direct_start_blocked_on_v2", null))
        tapped(id)
        assertEquals(QuickConnectActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        status("running")
        store()
        tapped(id)
        // While running, a tap stops the service with ACTION_STOP.
        assertEquals(KeqdisVpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        status("stopped")
        assertEquals(true, Host.call("talvodor", "clearSessionSnapshot")?.value)
        store()
        tapped(id)
        Host.pump()
        // With the snapshot cleared, a tap opens the app, which reports connect_from_notification
        // as its launch action.
        assertEquals("connect_from_notification", Host.call("talvodor", "getLaunchAction")?.value)
    }

    @Test
    fun decideRoutesATap() {
        val tag = "test"
        snapshot("tun")
        assertEquals(QuickConnect.Tap.ConsentActivity, QuickConnect.decide(app, tag, true))
        // A stale persisted status is healed and the tap goes on to start.
        status("running")
        KeqdisVpnService.liveStatus = "stopped"
        assertEquals(QuickConnect.Tap.ConsentActivity, QuickConnect.decide(app, tag, true))
        // decide rewrote the persisted status to disconnected because the live one said stopped.
        assertEquals("disconnected", vpn.getString("qs_status", null))
    }

    @Test
    fun quickConnectWindowAsksConsentThenStarts() {
        snapshot("tun")
        val id = widget()
        tapped(id)
        val refused = Robolectric.buildActivity(QuickConnectActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        Host.pump()
        // The window asked for VPN consent, seen among the starts Host records for other apps.
        assertEquals(listOf(true), Host.foreignStarts.map { it.filterEquals(VpnService.prepare(app)) })
        Host.answer(refused, Activity.RESULT_CANCELED, null)
        // Refusing consent finishes the window without a session start, so startAcceptedAt stays
        // 0.
        assertTrue(refused.isFinishing)
        assertEquals(0L, KeqdisVpnService.startAcceptedAt)
        tapped(id)
        val window = Robolectric.buildActivity(QuickConnectActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        Host.pump()
        ShadowVpnService.setPrepareResult(null)
        Host.answer(window, Activity.RESULT_OK, null)
        assertTrue(window.isFinishing)
        // Accepting consent starts the session, and the service records when it accepted the
        // start.
        assertTrue(KeqdisVpnService.startAcceptedAt > 0)
        // Without a snapshot the window opens the app.
        Host.call("talvodor", "stopVpn")
        // Waits up to 20 000 ms for the live session to end before the snapshot is cleared.
        assertTrue(Host.run(20_000) { !QuickConnect.liveActive() })
        assertEquals(true, Host.call("talvodor", "clearSessionSnapshot")?.value)
        app.startActivity(QuickConnect.quickConnectIntent(app))
        Host.pump()
        // The app came up through a launcher-category intent.
        assertTrue(Host.activity!!.intent.hasCategory(Intent.CATEGORY_LAUNCHER))
    }
}
