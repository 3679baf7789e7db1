/*
 * The start of the app here: MainActivity under Robolectric, with this console playing the Dart side
 * and the system. Each line of standard input is one command (see README.md); replies, events and the
 * app's calls towards Dart are printed as lines. ConsoleMain runs the program through JUnit because
 * Robolectric sets up its Android environment there, then exits with its outcome.
 */
package com.talvodor.host

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.Notification
import android.app.NotificationManager
import android.app.WallpaperColors
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.net.Uri
import android.net.VpnService
import android.util.Base64
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import com.talvodor.talvodor.HomeWidgetProvider
import com.talvodor.talvodor.MainActivity
import com.talvodor.talvodor.R
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.StandInMessenger
import java.io.File
import java.nio.ByteBuffer
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

object ConsoleMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(ConsoleProgram::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // Robolectric's non-daemon main thread would keep the JVM alive: exit explicitly.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** JSON as the Dart side's codec delivers it: maps, lists, Integer or Long, Double, and {"@bytes": base64} for byte arrays. */
fun fromJson(v: Any?): Any? = when (v) {
    null, JSONObject.NULL -> null
    is JSONObject -> if (v.length() == 1 && v.has("@bytes")) Base64.decode(v.getString("@bytes"), Base64.NO_WRAP)
        else v.keys().asSequence().associateWith { fromJson(v.get(it)) }.toMutableMap()
    is JSONArray -> (0 until v.length()).map { fromJson(v.get(it)) }.toMutableList()
    is Long -> if (v in Int.MIN_VALUE..Int.MAX_VALUE) v.toInt() else v
    else -> v
}

fun toJson(v: Any?): Any? = when (v) {
    null -> JSONObject.NULL
    is Map<*, *> -> JSONObject().also { o -> v.forEach { (k, x) -> o.put(k.toString(), toJson(x)) } }
    is Collection<*> -> JSONArray(v.map(::toJson))
    is ByteArray -> JSONObject().put("@bytes", Base64.encodeToString(v, Base64.NO_WRAP))
    is Number, is Boolean, is String -> v
    else -> v.toString()
}

fun parseArgs(text: String?): Any? =
    if (text.isNullOrBlank()) null else fromJson(JSONArray("[$text]").get(0))

@RunWith(RobolectricTestRunner::class)
class ConsoleProgram {
    private fun out(line: String) = synchronized(this) { println(line) }

    @Test
    fun run() {
        Host.install()
        val activity = Host.launch(StandInMessenger.DartSide { channel, method, arguments -> out("invoke $channel $method ${toJson(arguments)}") })
        out("ready")
        val handlers = StandInMessenger.INSTANCE.handlers
        val input = System.`in`.bufferedReader()
        // Whether the last call that printed `pending` has replied since.
        var replied = { true }
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = line.split(Regex("\\s+"), limit = 4)
            try {
                when (words[0]) {
                    "quit" -> break
                    "call" -> {
                        val starts = Host.foreignStarts.size
                        val waiting = { Host.foreignStarts.size > starts }
                        var done = false
                        val reply = Host.call(words[1], words[2], parseArgs(words.getOrNull(3)), 120_000, waiting) { r ->
                            done = true
                            out("reply ${words[1]} ${words[2]} " + if (r.ok) "ok ${toJson(r.value)}" else "error ${r.code} ${r.message ?: ""}")
                        }
                        if (reply == null && waiting()) replied = { done }
                        if (reply == null) out(if (waiting()) "pending ${words[1]} ${words[2]}: answer with `result`" else "reply ${words[1]} ${words[2]} timeout")
                    }
                    "listen" -> Host.listen(words[1], parseArgs(words.getOrNull(2))) { out("event ${words[1]} ${toJson(it)}") }
                    "cancel" -> (handlers[words[1]] as EventChannel.StreamHandler).onCancel(null)
                    "wait" -> Host.run(words[1].toLong())
                    "started" -> Host.foreignStarts.forEach { out("started ${it.toUri(0)}") }
                    // The user's or the system's answer to the last activity started for a result.
                    "result" -> {
                        val code = words[1].toInt()
                        val data = words.getOrNull(2)?.let { Intent().setData(Uri.parse(it)) }
                        // Accepting the consent dialog that VpnService.prepare handed out grants consent.
                        if (code == -1 && Host.foreignStarts.lastOrNull()?.filterEquals(VpnService.prepare(Host.app)) == true) {
                            ShadowVpnService.setPrepareResult(null)
                        }
                        val starts = Host.foreignStarts.size
                        Host.answer(Host.quickConnect?.takeUnless { it.isFinishing } ?: Host.activity ?: activity, code, data)
                        // Like `call`, waits for the pending call's reply (unless the app asks again).
                        Host.run(120_000) { replied() || Host.foreignStarts.size > starts }
                    }
                    "consent" -> if (words.getOrNull(1) == "revoke") ShadowTunBuilder.revoke()
                        else ShadowVpnService.setPrepareResult(null)
                    "network" -> DeviceNetwork.use(words[1])
                    "install" -> {
                        val info = PackageInfo().apply {
                            packageName = words[1]
                            applicationInfo = ApplicationInfo().apply {
                                packageName = words[1]
                                name = words.getOrNull(2) ?: words[1]
                                nonLocalizedLabel = words.getOrNull(2) ?: words[1]
                                if (words.getOrNull(3) == "system") flags = ApplicationInfo.FLAG_SYSTEM
                            }
                        }
                        shadowOf(Host.app.packageManager).installPackage(info)
                        // The system gives an app without its own icon the default one.
                        shadowOf(Host.app.packageManager).setApplicationIcon(words[1], Host.app.packageManager.defaultActivityIcon)
                        out("installed ${words[1]}")
                    }
                    "wallpaper" -> {
                        val c = words.drop(1).flatMap { it.split(' ') }.map { Color.valueOf(it.toLong(16).toInt()) }
                        ShadowWallpaperColors.setColors(WallpaperColors(c[0], c.getOrNull(1), c.getOrNull(2)))
                        Host.run(200)
                    }
                    "widget" -> widget(words)
                    "open" -> open(words[1])
                    "notifications" -> notifications()
                    "press" -> press(words[1].toInt(), words.getOrNull(2)?.toInt())
                    "exit" -> exit(words[1], words.drop(2).joinToString(" ").ifEmpty { null })
                    "media" -> {
                        // media <path> <width> <height> [durationMs]: the host plays the video decoder (what a
                        // retriever reads from that file: its size, duration and a blank first frame) and an
                        // H.264 encoder for frames up to that size, which Robolectric has neither of.
                        val rest = words.drop(1).flatMap { it.split(' ') }
                        val (w, h) = rest[1].toInt() to rest[2].toInt()
                        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(rest[0]), 0, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888))
                        val uri = DataSource.toDataSource(Host.app, Uri.fromFile(File(rest[0])))
                        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_VIDEO_WIDTH, "$w")
                        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_VIDEO_HEIGHT, "$h")
                        rest.getOrNull(3)?.let { ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_DURATION, it) }
                        val frame = maxOf(2, w and -2) * maxOf(2, h and -2) * 3 / 2
                        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(frame, frame) { i: ByteBuffer, o: ByteBuffer -> o.put(i) })
                        out("media ${rest[0]} registered; its frames are encoded raw, one sample each (no real codec here)")
                    }
                    else -> out("unknown command ${words[0]}")
                }
            } catch (e: Exception) {
                out("failed $line: $e")
            }
        }
        activity.finish()
    }

    /** The system delivers the link [uri] to the running MainActivity as a new intent (singleTop). */
    private fun open(uri: String) {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(uri), Host.app, MainActivity::class.java)
        Host.app.startActivity(view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        Host.pump()
    }

    private val notificationManager get() = Host.app.getSystemService(NotificationManager::class.java)

    /** One line per posted notification: id, channel, title, text, progress, action titles. */
    private fun notifications() = shadowOf(notificationManager).activeNotifications.forEach { posted ->
        val n = posted.notification
        val e = n.extras
        val max = e.getInt(Notification.EXTRA_PROGRESS_MAX)
        val progress = when {
            e.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) -> "indeterminate"
            max > 0 -> "${e.getInt(Notification.EXTRA_PROGRESS)}/$max"
            else -> null
        }
        val shown = mapOf(
            "channel" to n.channelId,
            "title" to e.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
            "text" to e.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
            "progress" to progress,
            "actions" to n.actions.orEmpty().map { it.title.toString() },
        )
        out("notification ${posted.id} ${toJson(shown)}")
    }

    /**
     * The user taps notification [id] (or its action [index]): the system sends its intent, and
     * removes an auto-cancel notification whose content was tapped.
     */
    private fun press(id: Int, index: Int?) {
        val n = shadowOf(notificationManager).activeNotifications.first { it.id == id }.notification
        (if (index == null) n.contentIntent else n.actions[index].actionIntent).send()
        val autoCancel = n.flags and Notification.FLAG_AUTO_CANCEL != 0
        if (index == null && autoCancel) notificationManager.cancel(id)
        Host.pump()
    }

    /**
     * The system records that an earlier process of the app ended for [reason], a number or an
     * ApplicationExitInfo REASON_ name (crash, low_memory, ...).
     */
    private fun exit(reason: String, description: String?) {
        val code = reason.toIntOrNull()
            ?: ApplicationExitInfo::class.java.getField("REASON_" + reason.uppercase()).getInt(null)
        val info = ApplicationExitInfoBuilder.newBuilder().setProcessName(Host.app.packageName)
            .setReason(code).setDescription(description)
            .setTimestamp(System.currentTimeMillis()).build()
        shadowOf(Host.app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(info)
    }

    /** widget add | widget show <id> [width height] | widget tap <id> | widget remove <id> */
    private fun widget(words: List<String>) {
        when (words[1]) {
            "add" -> out("widget ${shadowOf(AppWidgetManager.getInstance(Host.app)).createWidget(HomeWidgetProvider::class.java, R.layout.widget_glass)}")
            "show" -> {
                val size = words.getOrNull(3)?.split(' ')?.let { (w, h) -> SizeF(w.toFloat(), h.toFloat()) }
                val texts = widgetTexts(words[2].toInt(), size ?: GLASS)
                out("widget ${words[2]} ${texts.joinToString(" | ")}")
            }
            "tap" -> {
                tapWidget(words[2].toInt())
                Host.run(3000)
            }
            "remove" -> removeWidget(words[2].toInt())
        }
    }

    /** The launcher deletes widget [id]: the system drops the id and tells its provider. */
    private fun removeWidget(id: Int) {
        val manager = shadowOf(AppWidgetManager.getInstance(Host.app))
        val provider = manager.getAppWidgetProviderFor(id)
        ReflectionHelpers.getField<MutableMap<Int, Any>>(manager, "widgetInfos").remove(id)
        val deleted = Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        provider.onReceive(Host.app, deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        Host.pump()
    }
}

/** The Glass size (110 x 110 dp) a widget is placed with. */
val GLASS = SizeF(110f, 110f)

/**
 * Widget [id] as the launcher shows it at [size] dp, by default the Glass size it is placed with:
 * getViewFor holds the sized RemoteViews applied without a size, which Android gives the smallest
 * (the Drop, no texts).
 */
fun widgetView(id: Int, size: SizeF = GLASS): View {
    val info = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(AppWidgetManager.getInstance(Host.app)), "widgetInfos")[id]
    return ReflectionHelpers.getField<RemoteViews>(info, "lastRemoteViews").apply(Host.app, FrameLayout(Host.app), null, size)
}

/** The visible texts of widget [id] at [size] dp, slot by slot. */
fun widgetTexts(id: Int, size: SizeF = GLASS): List<String> = shown(widgetView(id, size))

/** Presses the button of the visible slot in front (the higher translationZ, else the later one). */
fun tapWidget(id: Int) {
    val v = widgetView(id)
    listOf(R.id.w_a_fade to R.id.w_a_btn, R.id.w_b_fade to R.id.w_b_btn).map { (fade, btn) -> v.findViewById<View>(fade) to v.findViewById<View>(btn) }
        .filter { it.first.visibility == View.VISIBLE }.sortedBy { it.first.translationZ }.last().second.performClick()
}

private fun shown(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
    v is ViewGroup -> (0 until v.childCount).flatMap { shown(v.getChildAt(it)) }
    else -> emptyList()
}
