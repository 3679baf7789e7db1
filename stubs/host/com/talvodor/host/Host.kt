/*
 * Host code playing the Android system around the app under Robolectric: it points the app's
 * native library folder at the built JNI library and core stand-ins, binds the VPN service, and
 * delivers what the app asks of the system (service starts, its own activities) while it runs the
 * main looper. Used by the console and the tests alike.
 */
package com.talvodor.host

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.talvodor.talvodor.KeqdisVpnService
import com.talvodor.talvodor.MainActivity
import com.talvodor.talvodor.NativeLog
import com.talvodor.talvodor.QuickConnectActivity
import com.talvodor.talvodor.VpnStatusProvider
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandInMessenger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.SecureRandom
import java.time.Duration

object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val services = HashMap<Class<*>, Service>()
    private var startId = 0
    private var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity? get() = controller?.get()

    /** The quick-connect window last opened; it may be waiting for an answer. */
    var quickConnect: Activity? = null

    /** Activity starts the system would answer (settings screens, pickers, consent dialogs). */
    val foreignStarts = ArrayList<Intent>()

    /**
     * Starts the app's process afresh (Robolectric keeps classes loaded between tests): services
     * of an earlier run are destroyed and process-wide state is as a new process has it.
     */
    fun install() {
        services.values.forEach { it.onDestroy() }
        services.clear()
        foreignStarts.clear()
        quickConnect = null
        controller = null
        KeqdisVpnService.liveStatus = "stopped"
        KeqdisVpnService.connectedSince = 0L
        KeqdisVpnService.startAcceptedAt = 0L
        KeqdisVpnService.physicalNetworks = -1
        KeqdisVpnService.networkChanges = 0
        NativeLog.file = null
        app.applicationInfo.nativeLibraryDir = System.getProperty("java.library.path").split(File.pathSeparator)
            .first { File(it, "libtalvodor_native.so").exists() }.let { File(it).absolutePath }
        // A device always has an ANDROID_ID (64 random bits in hex).
        val androidId = "%016x".format(SecureRandom().nextLong())
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        // The system gives the app the icon its manifest names.
        val icon = app.getDrawable(app.applicationInfo.icon)
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, icon)
        // The system creates the manifest's providers when the process starts.
        Robolectric.setupContentProvider(VpnStatusProvider::class.java, "com.talvodor.talvodor.vpnstatus")
        val intent = Intent(app, KeqdisVpnService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, KeqdisVpnService::class.java), service(KeqdisVpnService::class.java).onBind(intent),
        )
        DeviceNetwork.use("wifi")
    }

    /** Starts MainActivity the way a launcher does and attaches [dart] as its Dart side. */
    fun launch(dart: StandInMessenger.DartSide?, intent: Intent? = null): MainActivity {
        StandInMessenger.INSTANCE.dart = dart
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        pump()
        return controller!!.get()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(cls: Class<T>): T =
        services.getOrPut(cls) { Robolectric.buildService(cls).create().get() } as T

    /** Runs the main looper and delivers the service starts and own activity starts it produced, until quiet. */
    fun pump() {
        val shadowApp = shadowOf(app)
        do {
            shadowOf(Looper.getMainLooper()).idle()
            var delivered = false
            while (true) {
                val intent = shadowApp.nextStartedService ?: break
                @Suppress("UNCHECKED_CAST")
                service(Class.forName(intent.component!!.className) as Class<Service>).onStartCommand(intent, 0, ++startId)
                delivered = true
            }
            while (true) {
                val intent = shadowApp.nextStartedActivity ?: break
                delivered = true
                when (intent.component?.className) {
                    QuickConnectActivity::class.java.name ->
                        quickConnect = Robolectric.buildActivity(QuickConnectActivity::class.java, intent).setup().get()
                    MainActivity::class.java.name, "com.talvodor.talvodor.LaunchAction" -> {
                        val running = controller
                        if (running != null && !running.get().isDestroyed) running.newIntent(intent)
                        else controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
                    }
                    else -> foreignStarts.add(intent)
                }
            }
            // Robolectric logs every start a second time as one for a result: the loop above had them all.
            activity?.let { a -> while (shadowOf(a).nextStartedActivityForResult != null) Unit }
        } while (delivered)
    }

    /** Lets [ms] pass, in real time for the app's threads and its cores and in looper time, or until [done]. */
    fun run(ms: Long, done: () -> Boolean = { false }): Boolean {
        var last = System.currentTimeMillis()
        val end = last + ms
        while (System.currentTimeMillis() < end) {
            pump()
            if (done()) return true
            // The looper advances by the real time that passed, however long the loop took.
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            Thread.sleep(20)
        }
        pump()
        return done()
    }

    /** A reply as the Dart side receives it: a value, or an error code and message. */
    data class Reply(val ok: Boolean, val value: Any?, val code: String? = null, val message: String? = null)

    /**
     * Calls [method] on [channel] as the Dart side does and runs the app until the reply arrives, or
     * until [waitsForUser] says the reply awaits an answer the host must give first (then null; a
     * later reply still reaches [onReply]).
     */
    fun call(
        channel: String, method: String, args: Any? = null, timeoutMs: Long = 60_000,
        waitsForUser: () -> Boolean = { false }, onReply: (Reply) -> Unit = {},
    ): Reply? {
        var reply: Reply? = null
        val handler = StandInMessenger.INSTANCE.handlers[channel] as? MethodChannel.MethodCallHandler
            ?: error("no channel $channel")
        handler.onMethodCall(MethodCall(method, args), MethodResultWrapper(object : MethodChannel.Result {
            override fun success(result: Any?) = onReply(Reply(true, result).also { reply = it })
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                onReply(Reply(false, null, errorCode, errorMessage).also { reply = it })
            override fun notImplemented() = onReply(Reply(false, null, "notImplemented").also { reply = it })
        }))
        run(timeoutMs) { reply != null || waitsForUser() }
        return reply
    }

    /** Subscribes to an event channel as the Dart side does; [onEvent] receives each event. */
    fun listen(channel: String, args: Any? = null, onEvent: (Any?) -> Unit) {
        (StandInMessenger.INSTANCE.handlers[channel] as EventChannel.StreamHandler).onListen(args, object : EventChannel.EventSink {
            override fun success(event: Any?) = onEvent(event)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = onEvent("error $errorCode $errorMessage")
            override fun endOfStream() = Unit
        })
    }

    /** Answers the last activity the app started for a result, as the user or the system would. */
    fun answer(activity: Activity, resultCode: Int, data: Intent?) {
        val started = shadowOf(activity).peekNextStartedActivityForResult()?.intent ?: foreignStarts.last()
        shadowOf(activity).receiveResult(started, resultCode, data)
        pump()
    }
}
