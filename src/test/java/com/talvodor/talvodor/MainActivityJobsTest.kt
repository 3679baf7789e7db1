/*
 * Drives MainActivity through the Host harness by calling its method channels by name, then checks
 * what it replies, what it sends to Dart and which intents it starts. call waits for a reply. send
 * is for calls that finish only after Host.answer supplies an activity result, and it returns a
 * reader for that reply. Each test starts from Host.install and a fresh launch, and messages to
 * Dart are gathered in dart as "channel method args".
 */
package com.talvodor.talvodor

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.UiModeManager
import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import com.talvodor.host.Host
import com.talvodor.host.ShadowWallpaperColors
import io.flutter.plugin.common.StandInMessenger
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowVpnService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {
    private val dart = ArrayList<String>()
    private val side = StandInMessenger.DartSide { ch, m, a -> dart += "$ch $m $a" }
    private lateinit var activity: MainActivity
    /**
     * Robolectric's package manager shadow, used to add the packages, features and activities that
     * the calls then see.
     */
    private val pm get() = shadowOf(Host.app.packageManager)

    /**
     * A new activity for each test, wired to side so that its messages to Dart are recorded.
     */
    @Before
    fun launch() {
        Host.install()
        activity = Host.launch(side)
    }

    /** The reply's value, or its error code. */
    private fun call(method: String, args: Any? = null, channel: String = "talvodor") =
        Host.call(channel, method, args, 5_000)!!.let { if (it.ok) it.value else it.code }

    /** A call whose reply waits on the user's answer: reads the reply ("-" until it arrives). */
    private fun send(method: String, args: Any? = null): () -> Any? {
        // Set by the callback when the answer arrives. The returned reader gives Host up to 5 000
        // ms for that, then yields the value or the error code.
        var reply: Host.Reply? = null
        Host.call("talvodor", method, args, waitsForUser = { true }) { reply = it }
        return { Host.run(5_000) { reply != null }; reply?.let { if (it.ok) it.value else it.code } }
    }

    /**
     * NEW_TASK lets the application context start an activity, and pump then runs whatever the
     * start queued.
     */
    private fun start(intent: Intent) { Host.app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); Host.pump() }

    /**
     * The system accent resource, which comes first in getSystemAccentColor's list and in theme
     * messages.
     */
    private val accent get() = activity.getColor(android.R.color.system_accent1_500)

    @Test
    fun deviceQueries() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, null) // a device without one
        // With no ANDROID_ID the call replies with an empty string, and watch and television both
        // read false by default.
        assertEquals(listOf(false, false, ""), listOf(call("isWatch"), call("isTelevision"), call("getAndroidId")))
        pm.setSystemFeature(PackageManager.FEATURE_WATCH, true)
        // Television is detected from the UI mode, and watch from the system feature.
        shadowOf(activity.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals(listOf(true, true, "a1b2"), listOf(call("isWatch"), call("isTelevision"), call("getAndroidId")))
        assertTrue(File(call("getInstalledApk") as String).isFile)
        // The core kind comes from this preference, which is written before the call reads it.
        activity.getSharedPreferences("keqdis_vpn_prefs", 0).edit().putString("qs_last_core_kind", "mihomo").commit()
        val internals = call("getNativeInternals") as Map<*, *>
        assertTrue(File(internals["nativeLibraryDir"] as String, "libtalvodor_native.so").isFile)
        // In this run xrayPid reads -1, coreKind echoes the saved preference, and sdkInt is 35.
        assertEquals(listOf(-1, "mihomo", 35), listOf("xrayPid", "coreKind", "sdkInt").map(internals::get))
    }

    @Test
    fun windowColourAndAccentColours() {
        // A map without "color" is refused with INVALID_ARGS. A Long ARGB value is accepted and
        // the call replies null.
        assertEquals("INVALID_ARGS", call("setWindowBackgroundColor", mapOf<String, Any>()))
        assertNull(call("setWindowBackgroundColor", mapOf("color" to 0xFF0000FFL)))
        ShadowWallpaperColors.setColors(WallpaperColors(Color.valueOf(Color.RED), Color.valueOf(Color.GREEN), null))
        // The list holds the system accent, then the wallpaper's primary and secondary colours;
        // the null tertiary adds no entry.
        assertEquals(listOf(accent, Color.RED, Color.GREEN), call("getSystemAccentColor"))
        // 0xFF0000FF is Color.BLUE, and the colour holds both for the existing activity and for
        // one launched after it.
        for (a in listOf(activity, Host.launch(null))) assertEquals(Color.BLUE, (shadowOf(a.window).backgroundDrawable as ColorDrawable).color)
    }

    @Test
    fun themeWatchTellsDartOfWallpaperChanges() {
        // Only wallpaper changes seen between startWatch and stopWatch reach Dart.
        call("startWatch", channel = "talvodor_theme")
        ShadowWallpaperColors.setColors(WallpaperColors(Color.valueOf(Color.RED), null, null))
        Host.pump()
        // This lock-screen notice adds no second message; only the one from the red change is
        // expected.
        WallpaperColorsListener(activity).onColorsChanged(null, WallpaperManager.FLAG_LOCK)
        call("stopWatch", channel = "talvodor_theme")
        // After stopWatch a further change is not reported.
        ShadowWallpaperColors.setColors(WallpaperColors(Color.valueOf(Color.GREEN), null, null))
        Host.pump()
        // The null secondary is left out, so accentColors holds only the accent and red.
        assertEquals(listOf("talvodor_theme onSystemThemeChanged {accentColors=[$accent, ${Color.RED}]}"), dart.filter { it.startsWith("talvodor_theme") })
    }

    @Test
    fun launchActionsAndDeepLinks() {
        // A launchActionIntent without an extra carries connect_from_notification, and the launch
        // keeps that action until it is cleared.
        activity = Host.launch(side, MainActivity.launchActionIntent(Host.app))
        assertEquals("connect_from_notification", call("getLaunchAction"))
        call("clearLaunchAction")
        assertNull(call("getLaunchAction"))
        start(MainActivity.launchActionIntent(Host.app)) // handled in this task already
        // A different action in the running task goes to Dart as onLaunchAction, and it is the
        // only such message.
        start(MainActivity.launchActionIntent(Host.app).putExtra("action", "disconnect_from_shortcut"))
        assertEquals(listOf("talvodor onLaunchAction {action=disconnect_from_shortcut}"), dart.filter { "onLaunchAction" in it })
        start(Intent(Intent.ACTION_VIEW, Uri.parse("talvodor://import/abc")).setClass(Host.app, MainActivity::class.java))
        // A pending deep link is handed out once and then reads null.
        assertEquals(listOf("talvodor://import/abc", null), listOf(call("getPendingDeepLink"), call("getPendingDeepLink")))
        // A deep link on a cold launch is stored as well.
        Host.launch(side, Intent(Intent.ACTION_VIEW, Uri.parse("talvodor://cold")))
        assertEquals("talvodor://cold", call("getPendingDeepLink"))
    }

    @Test
    fun untrustedLaunchActionsAndRecentsLaunchesAreRefused() {
        val history = Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
        // Each intent is refused: an unknown action, a launch from Recents history, an action
        // extra on an intent not built by launchActionIntent, and a deep link replayed from
        // history.
        for (intent in listOf(
            MainActivity.launchActionIntent(Host.app).putExtra("action", "wipe"),
            MainActivity.launchActionIntent(Host.app).addFlags(history),
            Intent(Host.app, MainActivity::class.java).putExtra("action", "disconnect_from_shortcut"),
            Intent(Intent.ACTION_VIEW, Uri.parse("talvodor://old")).setClass(Host.app, MainActivity::class.java).addFlags(history),
        )) {
            start(intent)
            // Neither the launch action nor the deep link picks anything up from these intents.
            assertEquals(listOf(null, null), listOf(call("getLaunchAction"), call("getPendingDeepLink")))
        }
        assertTrue(dart.none { "onLaunchAction" in it })
    }

    @Test
    fun vpnPermissionAsksOnceAndReportsTheAnswer() {
        val consent = Intent("android.net.action.VPN_PERMISSION_DIALOG")
        // A non-null prepare result means consent is needed, so the request starts that intent and
        // waits for the answer.
        ShadowVpnService.setPrepareResult(consent)
        val granted = send("requestVpnPermission")
        assertSame(consent, Host.foreignStarts.last())
        // While the dialog is open, a second request fails at once with PERMISSION_IN_PROGRESS.
        assertEquals("PERMISSION_IN_PROGRESS", call("requestVpnPermission"))
        Host.answer(activity, Activity.RESULT_OK, null)
        assertEquals(true, granted())
        val refused = send("requestVpnPermission")
        Host.answer(activity, Activity.RESULT_CANCELED, null)
        assertEquals(false, refused())
        // A null prepare result means permission is already held, so the call replies true without
        // a dialog.
        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, call("requestVpnPermission"))
    }

    @Test
    fun installedAppsSortedWithIcons() {
        // Two user apps and one system app, each with an icon, alongside the test app itself,
        // labelled Talvodor.
        for ((name, system) in listOf("Beta" to false, "alpha" to false, "Sys" to true)) {
            val pkg = "com.example.${name.lowercase()}"
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = name; if (system) flags = ApplicationInfo.FLAG_SYSTEM }
            })
            pm.setApplicationIcon(pkg, ColorDrawable(Color.RED))
        }
        val names = { args: Any? -> (call("getInstalledApps", args) as List<*>).map { (it as Map<*, *>)["appName"] } }
        // Labels are sorted with upper case before lower case, so alpha comes last, and the system
        // app appears only with includeSystem.
        assertEquals(listOf("Beta", "Talvodor", "alpha"), names(null))
        assertEquals(listOf("Beta", "Sys", "Talvodor", "alpha"), names(mapOf("includeSystem" to true)))
        val sys = (call("getInstalledApps", mapOf("includeSystem" to true)) as List<*>)[1] as Map<*, *>
        assertEquals(true, sys["isSystem"])
        // Bytes 1 to 3 of any PNG file read "PNG", so this confirms the icon was sent as a
        // base64-encoded PNG.
        assertEquals("PNG", String(Base64.decode(sys["iconBase64"] as String, 0), 1, 3))
    }

    @Test
    fun saveDocumentWritesThePickedDocument() {
        // The file starts out longer than the new text, so reading back exactly "new" shows that
        // the save truncates.
        val file = File.createTempFile("saved", ".txt").apply { deleteOnExit(); writeText("an older, longer text") }
        val saved = send("saveDocument", mapOf("fileName" to "a.txt", "mimeType" to "text/plain", "bytes" to "new".toByteArray()))
        // The picker intent carries the MIME type and the file name from the call.
        Host.foreignStarts.last().run { assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "text/plain", "a.txt"), listOf(action, type, getStringExtra(Intent.EXTRA_TITLE))) }
        // A second save while the picker is open fails with SAVE_IN_PROGRESS.
        assertEquals("SAVE_IN_PROGRESS", call("saveDocument", mapOf("bytes" to ByteArray(1))))
        Host.answer(activity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The reply is the picked document's URI.
        assertEquals(Uri.fromFile(file).toString(), saved())
        assertEquals("new", file.readText())
        val cancelled = send("saveDocument", mapOf("bytes" to ByteArray(1)))
        Host.answer(activity, Activity.RESULT_CANCELED, null)
        assertNull(cancelled())
    }

    @Test
    fun settingsScreensAutostartAndProcessExits() {
        // Describes the last intent started outside the app: its component if it has one,
        // otherwise its action and data.
        val last = { Host.foreignStarts.last().let { it.component?.flattenToShortString() ?: "${it.action} ${it.data}" } }
        val details = "${Settings.ACTION_APPLICATION_DETAILS_SETTINGS} package:${activity.packageName}"
        assertEquals(true, call("openAppSettings"))
        assertEquals(details, last())
        assertEquals(true, call("requestIgnoreBatteryOptimizations"))
        assertEquals("${Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS} package:${activity.packageName}", last())
        assertEquals(false, call("isIgnoringBatteryOptimizations"))
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        assertEquals(true, call("isIgnoringBatteryOptimizations"))
        // With the default manufacturer there is no known autostart route.
        assertEquals("none", call("getOemAutostart"))
        ShadowBuild.setManufacturer("Xiaomi")
        // On Xiaomi without the autostart screen, the calls fall back to app details and open
        // those.
        assertEquals(listOf("appDetails", true), listOf(call("getOemAutostart"), call("openOemAutostart")))
        assertEquals(details, last())
        val screen = ComponentName.unflattenFromString("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity")!!
        pm.addActivityIfNotPresent(screen)
        // Once that activity resolves, the screen route is reported and opened directly.
        assertEquals(listOf("screen", true), listOf(call("getOemAutostart"), call("openOemAutostart")))
        assertEquals(screen.flattenToShortString(), last())
        shadowOf(activity.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(activity.packageName, 4242, ApplicationExitInfo.REASON_LOW_MEMORY, 0)
        // Each recorded exit becomes a map of pid, process name and reason.
        val exit = (call("getProcessExits") as List<*>).single() as Map<*, *>
        assertEquals(listOf(4242, activity.packageName, ApplicationExitInfo.REASON_LOW_MEMORY), listOf("pid", "processName", "reason").map(exit::get))
    }
}
