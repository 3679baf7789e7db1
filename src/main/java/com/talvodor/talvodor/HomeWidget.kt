/*
 * Paints the app's home-screen widgets from stored preferences and the VPN state, and handles taps
 * on their button. render works out one Look from the persisted and live status and builds a
 * shared Data with the palettes, server label, chronometer base and tap intents. It then hands
 * each widget id to renderOne, which compares that look with the one saved for the widget in the
 * "keqdis_widget" prefs. On API 31+ a change flips which of two slots is in front, keeps the old
 * look in the back slot and schedules a re-render 2.7 s later on the main-thread handler. The
 * settling, underPouring and tokens sets carry that state between calls; store writes palette and
 * server data, then refreshes.
 */
package com.talvodor.talvodor

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews

/**
 * Home-screen widget rendering: three sizes (Drop / Glass / Plaque), each with a front
 * and a back slot that are cross-faded when the connection state changes.
 */
@Suppress("RestrictedApi")
internal object HomeWidget {

    /**
     * Tag for both logcat and NativeLog entries, and also passed to QuickConnect.decide.
     */
    private const val TAG = "KEQDIS_WIDGET"

    /**
     * Each size's layout and its still silhouette pairs per state; every pair is (back, front),
     * which fill relies on by putting index 0 in stillB and index 1 in stillF.
     */
    enum class Kind(val layout: Int, val idle: IntArray, val busy: IntArray, val on: IntArray) {
        DROP(R.layout.widget_drop,
            intArrayOf(R.drawable.widget_water_drop_idle_back, R.drawable.widget_water_drop_idle_front),
            intArrayOf(R.drawable.widget_water_drop_busy_back, R.drawable.widget_water_drop_busy_front),
            intArrayOf(R.drawable.widget_water_drop_on_back, R.drawable.widget_water_drop_on_front)),
        GLASS(R.layout.widget_glass,
            intArrayOf(R.drawable.widget_water_glass_idle_back, R.drawable.widget_water_glass_idle_front),
            intArrayOf(R.drawable.widget_water_glass_busy_back, R.drawable.widget_water_glass_busy_front),
            intArrayOf(R.drawable.widget_water_glass_on_back, R.drawable.widget_water_glass_on_front)),
        PLAQUE(R.layout.widget_plaque,
            intArrayOf(R.drawable.widget_water_plaque_idle_back, R.drawable.widget_water_plaque_idle_front),
            intArrayOf(R.drawable.widget_water_plaque_busy_back, R.drawable.widget_water_plaque_busy_front),
            intArrayOf(R.drawable.widget_water_plaque_on_back, R.drawable.widget_water_plaque_on_front)),
    }

    /**
     * ERROR is drawn like OFF apart from its error colour roles, since fill treats both as idle.
     */
    enum class Look { OFF, CONNECTING, ON, ERROR }

    /**
     * Lazy, so the main-thread Handler is only created once a settle timer or a tap check needs
     * it; both post here, so their callbacks run on the main thread.
     */
    val handler by lazy { Handler(Looper.getMainLooper()) }
    // Per-appWidgetId state: a set for "currently settling", a set for "the slot below
    // was itself still settling", and a token map for per-widget Handler callback cancellation.
    @JvmField val settling = java.util.concurrent.ConcurrentHashMap.newKeySet<Int>()
    @JvmField val underPouring = java.util.concurrent.ConcurrentHashMap.newKeySet<Int>()
    /**
     * A token is created once per widget id and reused, so removeCallbacksAndMessages(token)
     * cancels only that widget's pending settle and never another's.
     */
    @JvmField val tokens = java.util.concurrent.ConcurrentHashMap<Int, Any>()

    /** View ids of one of the two cross-faded slots of a widget layout. */
    private class Slot(val fade: Int, val slot: Int, val bg: Int, val stillB: Int, val stillF: Int,
                       val pourBusyB: Int, val pourBusyF: Int,
                       val pourOnB: Int, val pourOnF: Int,
                       val btn: Int, val btnBg: Int, val logo: Int,
                       val load: Int, val settle: Int,
                       val name: Int, val status: Int, val clock: Int, val onRow: Int, val ping: Int)

    /**
     * Index 0 and 1 are the two slots; the per-widget "_front" pref holds the index in front, and
     * the other one is always reached as 1 - front.
     */
    private val SLOTS = arrayOf(
        Slot(R.id.w_a_fade, R.id.w_a_slot, R.id.w_a_bg,
            R.id.w_a_still_b, R.id.w_a_still_f,
            R.id.w_a_pour_busy_b, R.id.w_a_pour_busy_f,
            R.id.w_a_pour_on_b, R.id.w_a_pour_on_f,
            R.id.w_a_btn, R.id.w_a_btn_bg, R.id.w_a_logo,
            R.id.w_a_load, R.id.w_a_settle,
            R.id.w_a_name, R.id.w_a_status, R.id.w_a_clock, R.id.w_a_on_row, R.id.w_a_ping),
        Slot(R.id.w_b_fade, R.id.w_b_slot, R.id.w_b_bg,
            R.id.w_b_still_b, R.id.w_b_still_f,
            R.id.w_b_pour_busy_b, R.id.w_b_pour_busy_f,
            R.id.w_b_pour_on_b, R.id.w_b_pour_on_f,
            R.id.w_b_btn, R.id.w_b_btn_bg, R.id.w_b_logo,
            R.id.w_b_load, R.id.w_b_settle,
            R.id.w_b_name, R.id.w_b_status, R.id.w_b_clock, R.id.w_b_on_row, R.id.w_b_ping),
    )

    // Fallback colour resource per role; overridden by the "color_" / "light_" / "dark_"
    // values the app stores.
    private val DEFAULT_COLORS = mapOf(
        "surfaceContainer" to R.color.widget_surface_container,
        "surfaceContainerHighest" to R.color.widget_surface_container_highest,
        "onSurface" to R.color.widget_on_surface,
        "onSurfaceVariant" to R.color.widget_on_surface_variant,
        "primary" to R.color.widget_primary,
        "onPrimary" to R.color.widget_on_primary,
        "primaryContainer" to R.color.widget_primary_container,
        "onPrimaryContainer" to R.color.widget_on_primary_container,
        "secondaryContainer" to R.color.widget_secondary_container,
        "onSecondaryContainer" to R.color.widget_on_secondary_container,
        "error" to R.color.widget_error,
        "errorContainer" to R.color.widget_error_container,
        "onErrorContainer" to R.color.widget_on_error_container,
    )

    /**
     * Per-render bundle shared by every widget instance. isNight receives the system night mode
     * and is read only by the pre-API-31 paths to pick one palette. light and dark use getValue,
     * which throws on a missing role, but both maps are filled from every DEFAULT_COLORS key.
     */
    private class Data(
        val lightColors: LinkedHashMap<String, Int>,
        val darkColors: LinkedHashMap<String, Int>,
        val isNight: Boolean,
        val name: String,
        val ping: String?,
        val since: Long,
        val tap: PendingIntent,
        val open: PendingIntent,
    ) {
        fun light(k: String) = lightColors.getValue(k)
        fun dark(k: String) = darkColors.getValue(k)
    }

    /**
     * Label and optional ping for the sizes that show text; DROP shows neither.
     */
    private class WidgetServer(val name: String, val ping: String?)

    /** [ctx] with its UI mode forced to night ([night] true) or day. */
    private fun themedContext(ctx: Context, night: Boolean): Context {
        /**
         * Copy of the current configuration, so the context's own resources are not changed.
         */
        val config = Configuration(ctx.resources.configuration)
        /**
         * Only the night bits of uiMode are replaced; the OR keeps the other bits of the original
         * value.
         */
        config.uiMode = (if (night) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO) or
            (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv())
        /**
         * Resources of the returned context resolve the forced day or night variant, so getColor
         * on it gives that variant whatever the system mode is.
         */
        return ctx.createConfigurationContext(config)
    }

    /**
     * Gathers what is the same for every widget instance: both palettes, the server label and
     * ping, the chronometer base and the two PendingIntents.
     */
    private fun data(ctx: Context, p: SharedPreferences, look: Look): Data {
        // Lazy: a themed context is only created when some role falls back to its resource colour
        // for that palette.
        val resCtx by lazy { themedContext(ctx, false) }
        val darkCtx by lazy { themedContext(ctx, true) }
        // The night test uses Rec. 709 luma weights scaled by 10000 on the RGB bytes, ignoring
        // alpha, against 128 × 10000. Example: 0xFF202020 gives 32 × 10000 = 320000, under the
        // limit, so night; 0xFFF0F0F0 gives 2400000, so day. With no stored colour isNight is
        // false.
        val stored = p.getInt("color_surfaceContainer", 0)
        // The stored palette is a night one when its surface luminance is under ~50 %.
        val isNight = p.contains("color_surfaceContainer") &&
            ((stored shr 16 and 0xFF) * 2126 + (stored shr 8 and 0xFF) * 7152 + (stored and 0xFF) * 722 < 1_280_000)
        // Light role order: an explicit "light_" value, then "color_" only when the stored palette
        // was judged a day one, then the day resource. Example: a night palette stored without
        // variants leaves every light role on its resource, while the dark roles take the stored
        // colours.
        val light = LinkedHashMap<String, Int>().apply {
            for ((k, d) in DEFAULT_COLORS)
                put(k, when {
                    p.contains("light_$k") -> p.getInt("light_$k", 0)
                    !isNight && p.contains("color_$k") -> p.getInt("color_$k", 0) // current palette is a day one
                    else -> resCtx.getColor(d)
                })
        }
        // Mirror of the light map: "dark_" wins, then "color_" when the palette is a night one,
        // then the night resource colour.
        val dark = LinkedHashMap<String, Int>().apply { for ((k, d) in DEFAULT_COLORS) put(k, when {
            p.contains("dark_$k") -> p.getInt("dark_$k", 0)
            isNight && p.contains("color_$k") -> p.getInt("color_$k", 0) // current palette is a night one
            else -> darkCtx.getColor(d)
        }) }

        // Current system night mode.
        val systemNight = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

        // A server last chosen from the quick settings tile wins over the app's one when
        // their keys differ; otherwise the app's server, prefixed by its flag emoji.
        val vpnPrefs = ctx.getSharedPreferences("keqdis_vpn_prefs", Context.MODE_PRIVATE)
        val qsName = vpnPrefs.getString("qs_last_server_name", null)
        val qsKey = vpnPrefs.getString("qs_last_server_id", null)
        val appKey = p.getString("server_key", null)
        // Example: with a tile name and key stored and no server_key, the tile name is shown
        // alone, with no flag and no ping.
        val server = if (qsName != null && qsKey != appKey) {
            WidgetServer(qsName, null)
        } else {
            val flag = p.getString("server_flag", null)
            // Only exactly two uppercase ASCII letters become a flag: each letter is offset from
            // 0x1F1E6, the Unicode regional indicator A. Example: "DE" gives 0x1F1E9 and 0x1F1EA,
            // which render as one flag.
            val emoji = if (flag != null && flag.length == 2 && flag.all { it in 'A'..'Z' })
                flag.map { Character.toChars(0x1F1E6 - 'A'.code + it.code).concatToString() }.joinToString("")
            else null
            // listOfNotNull drops a missing emoji or name, so the label can be the flag alone, the
            // name alone, or empty when neither is stored.
            val name = listOfNotNull(emoji, p.getString("server_name", null) ?: qsName).joinToString(" ")
            WidgetServer(name, p.getString("server_ping", null))
        }

        // Chronometer base on the elapsedRealtime clock: the service's connect time while
        // connected, otherwise now.
        val since = if (look == Look.ON && KeqdisVpnService.connectedSince > 0L) KeqdisVpnService.connectedSince
                    else SystemClock.elapsedRealtime()

        // Tap routing through the same QuickConnect.decide() as the other entry points.
        val tap = when (QuickConnect.decide(ctx, TAG, false)) {
            // Request codes 1, 2 and 3 keep the three tap routes apart as separate PendingIntents,
            // so FLAG_UPDATE_CURRENT on one does not replace another. The route is chosen at
            // render time, so a change in it reaches the button only on the next render.
            QuickConnect.Tap.OpenApp ->
                PendingIntent.getActivity(ctx, 3, QuickConnect.openAppIntent(ctx, true),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            QuickConnect.Tap.ConsentActivity ->
                PendingIntent.getActivity(ctx, 2, QuickConnect.quickConnectIntent(ctx),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            else -> PendingIntent.getBroadcast(ctx, /*requestCode=*/1,
                Intent(ctx, HomeWidgetToggleReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        // tap goes on the button and open on the rest of the slot for sizes other than DROP;
        // systemNight becomes Data.isNight.
        return Data(light, dark, systemNight, server.name, server.ping, since,
            tap = tap,
            // Request code 4 keeps it apart from the tap intents (2 and 3).
            open = PendingIntent.getActivity(ctx, 4, QuickConnect.openAppIntent(ctx, false), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }

    /**
     * GONE rather than INVISIBLE, so a hidden view takes no space in the layout.
     */
    private fun shown(v: Boolean) = if (v) View.VISIBLE else View.GONE

    /** Image tint for a colour role: light/dark pair on API 31+, the resolved one before. */
    private fun imageRole(rv: RemoteViews, id: Int, d: Data, role: String) {
        // On API 31+ both colours are handed over and the view switches between them with the
        // system mode without a re-render; before that one colour is fixed from d.isNight, the
        // night mode at the last render.
        if (Build.VERSION.SDK_INT >= 31)
            rv.setColorStateList(id, "setImageTintList", ColorStateList.valueOf(d.light(role)), ColorStateList.valueOf(d.dark(role)))
        else
            rv.setInt(id, "setColorFilter", if (d.isNight) d.dark(role) else d.light(role))
    }

    /** Text colour for a colour role, same light/dark handling as [imageRole]. */
    private fun textRole(rv: RemoteViews, id: Int, d: Data, role: String) {
        if (Build.VERSION.SDK_INT >= 31)
            rv.setColorInt(id, "setTextColor", d.light(role), d.dark(role))
        else
            rv.setTextColor(id, if (d.isNight) d.dark(role) else d.light(role))
    }

    /** Indeterminate progress tint (API 31+ only) — same light/dark pair as imageRole. */
    private fun progressRole(rv: RemoteViews, id: Int, d: Data, role: String) {
        // Before API 31 nothing is set, so the progress bars keep the tint from their layout.
        if (Build.VERSION.SDK_INT >= 31)
            rv.setColorStateList(id, "setIndeterminateTintList",
                ColorStateList.valueOf(d.light(role)), ColorStateList.valueOf(d.dark(role)))
    }

    /** The still silhouette drawable pair (back, front) of [kind] for [look]. */
    private fun stillOf(kind: Kind, look: Look): IntArray = when (look) {
        Look.CONNECTING -> kind.busy
        Look.ON -> kind.on
        else -> kind.idle
    }

    /**
     * Paints one slot with one look. motion says whether this slot is settling: it swaps the still
     * silhouette for the pour animation and, on API 31+ while ON, the logo for the settle spinner.
     * The same slot ids are filled for every size. DROP stops after the button, and PLAQUE stops
     * before the ON row and the ping pill.
     */
    private fun fill(rv: RemoteViews, ctx: Context, kind: Kind, sl: Slot, look: Look, d: Data, motion: Boolean) {
        val timed = look == Look.ON
        val spinning = look == Look.CONNECTING

        imageRole(rv, sl.bg, d, "surfaceContainer")

        val isErr = look == Look.ERROR
        val idle = look == Look.OFF || isErr
        val frontRole = if (isErr) "errorContainer" else "primaryContainer"
        val backRole = if (isErr) "error" else "primary"
        // While a transition settles, the animated pour replaces the still silhouette.
        val pour = motion && !idle

        // The still pair is always set and tinted, even while pour hides it, so it is ready once
        // the slot stops settling.
        val still = stillOf(kind, look)
        rv.setImageViewResource(sl.stillB, still[0])
        rv.setImageViewResource(sl.stillF, still[1])
        rv.setViewVisibility(sl.stillB, shown(!pour))
        rv.setViewVisibility(sl.stillF, shown(!pour))
        // At most one pour pair is visible: busy while connecting, on while connected; OFF and
        // ERROR never pour since pour needs !idle.
        rv.setViewVisibility(sl.pourBusyB, shown(pour && spinning))
        rv.setViewVisibility(sl.pourBusyF, shown(pour && spinning))
        rv.setViewVisibility(sl.pourOnB, shown(pour && timed))
        rv.setViewVisibility(sl.pourOnF, shown(pour && timed))
        imageRole(rv, sl.stillB, d, backRole)
        imageRole(rv, sl.stillF, d, frontRole)
        progressRole(rv, sl.pourBusyB, d, backRole)
        progressRole(rv, sl.pourBusyF, d, frontRole)
        progressRole(rv, sl.pourOnB, d, backRole)
        progressRole(rv, sl.pourOnF, d, frontRole)

        // Button background and logo roles per state.
        val (btn, logo) = when (look) {
            // The when covers every Look without else, so a new state will not compile here until
            // it gets roles.
            Look.CONNECTING -> "primaryContainer" to "onPrimaryContainer"
            Look.ON -> "primary" to "onPrimary"
            Look.OFF -> "surfaceContainerHighest" to "onSurfaceVariant"
            Look.ERROR -> "errorContainer" to "onErrorContainer"
        }
        // The DROP has no button background, so its logo uses the plain roles.
        val onSoft = if (kind == Kind.DROP) when (look) {
            Look.CONNECTING, Look.ON -> "primary"
            Look.OFF -> "onSurfaceVariant"
            Look.ERROR -> "onErrorContainer"
        } else logo
        // Spinners replace the logo only from API 31, where progressRole tints them. Example on
        // 31+: CONNECTING shows only load, ON with motion shows only settle, and ON without motion
        // shows only the logo.
        val hasRows = Build.VERSION.SDK_INT >= 31
        // The logo gives way to a spinner while connecting and while settling into ON (API 31+).
        rv.setViewVisibility(sl.logo, shown(idle || (timed && !motion) || (spinning && !hasRows)))
        rv.setViewVisibility(sl.load, shown(spinning && hasRows))
        rv.setViewVisibility(sl.settle, shown(timed && motion && hasRows))
        imageRole(rv, sl.logo, d, onSoft)
        // the spinners (load/settle) use the same tint as the logo they replace
        progressRole(rv, sl.load, d, onSoft)
        progressRole(rv, sl.settle, d, onSoft)

        // Every size wires the same tap intent to its button; the description below follows look
        // while the action follows decide's routing.
        rv.setOnClickPendingIntent(sl.btn, d.tap)
        // The button has no visible label: describe the action it performs.
        rv.setContentDescription(sl.btn, ctx.getString(
            if (look == Look.CONNECTING || look == Look.ON) R.string.shortcut_disconnect_short
            else R.string.shortcut_connect_short))
        if (kind != Kind.DROP) {
            imageRole(rv, sl.btnBg, d, btn)
            // The rest of the slot opens the app; the DROP has only the button.
            rv.setOnClickPendingIntent(sl.slot, d.open)

            rv.setTextViewText(sl.name, d.name)
            // run is inline, so the return in the PLAQUE branch leaves fill itself.
            run {
                textRole(rv, sl.name, d, "onSurface")
                val connected = look == Look.ON
                // The status line and the ON row never show together: status is visible for every
                // look except ON.
                rv.setViewVisibility(sl.status, shown(!connected))
                // While not connected the status line shows the current state.
                rv.setTextViewText(sl.status, ctx.getString(when (look) {
                    Look.CONNECTING -> R.string.widget_status_connecting
                    Look.ERROR -> R.string.widget_status_error
                    else -> R.string.widget_status_off
                }))
                textRole(rv, sl.status, d, if (isErr) "error" else "onSurfaceVariant")
                val active = look == Look.ON
                if (kind == Kind.PLAQUE) {
                    // The PLAQUE shows only a formatted chronometer while connected.
                    rv.setViewVisibility(sl.clock, shown(connected))
                    textRole(rv, sl.clock, d, "onSurfaceVariant")
                    // d.since is on the elapsedRealtime clock the chronometer expects; with active
                    // false it is stopped, and it is hidden as well.
                    rv.setChronometer(sl.clock, d.since,
                        ctx.getString(R.string.widget_clock_format), active)
                    return
                }
                rv.setViewVisibility(sl.onRow, shown(active))
                textRole(rv, sl.clock, d, "onSurface")
                // A null format shows the chronometer's default elapsed-time text.
                rv.setChronometer(sl.clock, d.since, null, active)
                // ping pill: shown only while connected and when a ping is known.
                rv.setViewVisibility(sl.ping, shown(active && !d.ping.isNullOrBlank()))
                rv.setTextViewText(sl.ping, d.ping ?: "")
                // Below API 31 the pill text takes the fixed resource colour instead of the stored
                // palette, and its background keeps the layout tint.
                if (Build.VERSION.SDK_INT < 31) {
                    rv.setTextColor(sl.ping, ctx.getColor(R.color.widget_on_secondary_container))
                } else {
                    textRole(rv, sl.ping, d, "onSecondaryContainer")
                    rv.setColorStateList(sl.ping, "setBackgroundTintList",
                        ColorStateList.valueOf(d.light("secondaryContainer")),
                        ColorStateList.valueOf(d.dark("secondaryContainer")))
                }
            }
        }
    }

    /**
     * Builds the RemoteViews of one size: [Frame.front] picks the slot that shows the
     * current look; the other slot shows the previous look underneath while settling.
     */
    private fun kindViews(ctx: Context, kind: Kind, f: Frame, d: Data): RemoteViews {
        // A fresh RemoteViews each call, so every visibility and tint of both slots is set again
        // here.
        val rv = RemoteViews(ctx.packageName, kind.layout)
        val front = SLOTS[f.front]; val back = SLOTS[1 - f.front]

        // Keep the previous state's slot revealed underneath the fresh one while settling.
        val prev = f.prev
        // The back slot gets the previous look, and its motion flag is underPour, so it keeps
        // pouring only when this change came during an earlier settle.
        if (f.below && prev != null) {
            fill(rv, ctx, kind, back, prev, d, f.underPour)
            rv.setViewVisibility(back.fade, View.VISIBLE)
            rv.setViewVisibility(back.slot, View.VISIBLE)
        } else {
            rv.setViewVisibility(back.fade, View.GONE)
            rv.setViewVisibility(back.slot, View.GONE)
        }

        // The front slot is in motion exactly as long as the back one is shown.
        fill(rv, ctx, kind, front, f.look, d, f.below)
        // Front slot drawn above the back one via translationZ (API 31+).
        val fv = front.slot
        val fadeView = front.fade
        if (Build.VERSION.SDK_INT >= 31) {
            // Both Z values are set on every render because the slots swap roles on each change:
            // the slot that was in front last time must drop back to 0.
            rv.setFloat(back.fade, "setTranslationZ", 0f)
            rv.setFloat(fadeView, "setTranslationZ", 1f)
        }
        rv.setViewVisibility(fadeView, View.VISIBLE)
        // On a state change the front slot goes GONE then VISIBLE so it appears anew.
        if (f.fadeIn) rv.setViewVisibility(fv, View.GONE)
        rv.setViewVisibility(fv, View.VISIBLE)
        return rv
    }

    /**
     * Inputs for one render: look in front, prev for the slot below, front slot index, below while
     * settling, fadeIn only on the render that made the change, underPour for the back slot's
     * motion.
     */
    private class Frame(val look: Look, val prev: Look?, val front: Int, val below: Boolean,
                        val fadeIn: Boolean, val underPour: Boolean)

    /**
     * A failure to start the activity is logged to both logs and not rethrown.
     */
    private fun open(ctx: Context, intent: Intent) {
        runCatching { ctx.startActivity(intent) }.onFailure {
            val m = "tap: could not open ${intent.component}: $it"
            Log.w(TAG, m)
            NativeLog.append("WARN", TAG, m, null)
        }
    }

    // ── palette sync + data ─────────────────────────────────────────────────

    /** Writes the `String` → `Number` entries of [colors] into the prefs editor under [prefix]. */
    private fun putColors(ed: SharedPreferences.Editor, prefix: String, colors: Map<*, *>?) {
        // A null map leaves that prefix untouched. Keys that are not strings and values that are
        // not numbers are skipped, and toInt keeps the low 32 bits of a Long colour value.
        if (colors == null) return
        for ((k, c) in colors) if (k is String && c is Number) ed.putInt(prefix + k, c.toInt())
    }

    /**
     * Renders ONE widget. When its look changed since it was last painted (API 31+), the
     * front slot is swapped, the previous look is kept below it, and a settle timer
     * re-renders the widget once the transition is over.
     */
    private fun renderOne(
        ctx: Context, mgr: AppWidgetManager, p: SharedPreferences,
        id: Int, look: Look, d: Data,
    ) {
        // Per-widget prefs: "_look" is the last painted look, "_prev" the look before the last
        // change, "_front" the index of the front slot.
        val key = "w$id"
        var back = p.getString("${key}_look", null)?.let { runCatching { Look.valueOf(it) }.getOrNull() }
        var front = p.getInt("${key}_front", 0)
        // No hand-off before API 31: the widget just switches to the new look.
        val changed = Build.VERSION.SDK_INT >= 31 && back != null && back != look
        if (changed) {
            // Example: stored OFF with front 0, new look CONNECTING. front becomes 1 and the prefs
            // get look CONNECTING and prev OFF. Slot 1 then shows CONNECTING over slot 0 showing
            // OFF until the settle.
            front = 1 - front
            p.edit().putString("${key}_look", look.name).putString("${key}_prev", back!!.name).putInt("${key}_front", front).apply()
            // A change arriving while still settling keeps the slot below in motion too.
            if (settling.contains(id)) underPouring.add(id) else underPouring.remove(id)
            // Added only after the check above, which must see whether an earlier change was still
            // settling.
            settling.add(id)
            val token = tokens.getOrPut(id) { Any() }
            // Replace any pending settle of this widget.
            handler.removeCallbacksAndMessages(token)
            // After 2700 ms the widget renders again with settling cleared. The look then matches
            // the stored one, so changed is false and the back slot is hidden. uptimeMillis is the
            // clock postAtTime uses.
            handler.postAtTime({
                settling.remove(id)
                underPouring.remove(id)
                render(ctx, intArrayOf(id))
            }, token, SystemClock.uptimeMillis() + 2700L)
        } else if (back != look) {
            // First paint, or a change before API 31: the look is recorded without a hand-off, so
            // front keeps its value.
            p.edit().putString("${key}_look", look.name).apply()
        }

        // The slot holding the previous state stays visible only while settling.
        val prev = p.getString("${key}_prev", null)?.let { runCatching { Look.valueOf(it) }.getOrNull() }
        // prev stays stored after the settle, so below depends on settling alone; the sets are in
        // memory, so once they are empty no slot is shown below.
        val below = id in settling && prev != null
        val frame = Frame(look, prev, front, below, changed, id in underPouring)
        // API 31+: one layout per size, picked by the launcher. Before: the size closest to
        // the widget's current options; GLASS when they are unknown.
        val rv = if (Build.VERSION.SDK_INT >= 31) {
            // The launcher picks the entry that fits the widget's size, so all three kinds are
            // built on every render.
            RemoteViews(mapOf(
                SizeF(40f, 40f) to kindViews(ctx, Kind.DROP, frame, d),
                SizeF(110f, 110f) to kindViews(ctx, Kind.GLASS, frame, d),
                SizeF(220f, 40f) to kindViews(ctx, Kind.PLAQUE, frame, d),
            ))
        } else {
            // Before API 31 the options give the minimum width and the maximum height, in dp.
            val bundle = mgr.getAppWidgetOptions(id)
            val dw = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val dh = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
            // A candidate must fit within 1 dp, and the smallest squared distance wins. Example:
            // at 250 × 60 GLASS is ruled out by its height of 110, and PLAQUE's 30² + 20² = 1300
            // beats DROP's 210² + 20² = 44500. If nothing fits, as at 30 × 30, DROP is used.
            val kind = if (dw != 0 && dh != 0) {
                listOf(Kind.DROP to (40 to 40), Kind.GLASS to (110 to 110), Kind.PLAQUE to (220 to 40))
                    .filter { (_, wh) -> dw + 1 >= wh.first && dh + 1 >= wh.second }
                    .minByOrNull { (_, wh) -> (dw - wh.first) * (dw - wh.first) + (dh - wh.second) * (dh - wh.second) }
                    ?.first ?: Kind.DROP
            } else Kind.GLASS
            kindViews(ctx, kind, frame, d)
        }
        mgr.updateAppWidget(id, rv)
    }

    /**
     * Repaints every placed instance; if the id lookup fails or no widget is placed, nothing
     * happens.
     */
    fun refresh(context: Context) {
        val ctx = context.applicationContext
        val ids = runCatching {
            AppWidgetManager.getInstance(ctx)
                .getAppWidgetIds(ComponentName(ctx, HomeWidgetProvider::class.java))
        }.getOrNull()
        if (ids != null && ids.isNotEmpty()) render(ctx, ids)
    }

    /**
     * Any other status string, "disconnected" included, maps to OFF.
     */
    internal fun lookOf(status: String): Look = when (status) {
        "connecting", "starting" -> Look.CONNECTING
        "connected", "running" -> Look.ON
        "error" -> Look.ERROR
        else -> Look.OFF
    }

    /**
     * Renders the given widget instances: resolves the look and the shared data once,
     * then paints each instance; a failing instance does not stop the others.
     */
    @Synchronized
    fun render(context: Context, ids: IntArray) {
        // render is synchronized, so the settle callback and other callers cannot interleave their
        // reads and writes of the per-widget prefs and sets.
        val ctx = context.applicationContext
        runCatching {
            val mgr = AppWidgetManager.getInstance(ctx)
            val p = ctx.getSharedPreferences("keqdis_widget", Context.MODE_PRIVATE)
            val persisted = QuickConnect.persistedStatus(ctx)
            val liveActive = QuickConnect.liveActive()
            // A persisted active status without a live connection is stale: show it as disconnected.
            val look = lookOf(if (persisted in QuickConnect.ACTIVE_STATUSES && !liveActive)
                "disconnected" else persisted)
            // Built once with the shared look, so every instance shows the same state, palette and
            // tap route.
            val d = data(ctx, p, look)
            // Each id has its own runCatching, so a failing instance is logged and the rest still
            // render.
            for (id in ids) runCatching { renderOne(ctx, mgr, p, id, look, d) }.onFailure {
                val m = "render $id failed: $it"
                Log.e(TAG, m, it); NativeLog.append("ERROR", TAG, m, it)
            }
        }.onFailure {
            val m = "render failed: $it"
            Log.e(TAG, m, it); NativeLog.append("ERROR", TAG, m, it)
        }
    }

    /**
     * Stores the app palette ("color_", plus optional "light_" / "dark_" variants) and
     * the selected server, then re-renders. A palette sent without variants drops the
     * stored ones.
     */
    fun store(context: Context, colors: Map<*, *>?, state: Map<String, Any?>?, light: Map<*, *>?, dark: Map<*, *>?) {
        // Same prefs file render reads; apply updates the in-memory values at once, so the refresh
        // below already sees them.
        val p = context.getSharedPreferences("keqdis_widget", Context.MODE_PRIVATE)
        val ed = p.edit()
        putColors(ed, "color_", colors)
        putColors(ed, "light_", light)
        putColors(ed, "dark_", dark)
        // Example: colors alone clears every light_ and dark_ key, so data() uses color_ for the
        // palette it matches and resources for the other.
        if (colors != null && light == null && dark == null) {
            for (k in DEFAULT_COLORS.keys) ed.remove("light_$k").remove("dark_$k")
        }
        // A missing or non-string value is written as null, which putString treats as removing the
        // key.
        if (state != null) ed.putString("server_key", state["key"] as? String)
            .putString("server_name", state["name"] as? String)
            .putString("server_flag", state["flag"] as? String)
            .putString("server_ping", state["ping"] as? String)
        ed.apply()
        refresh(context)
    }

    /**
     * Toggle tap, routed by the current state. The broadcast is finished on every path,
     * except after a direct service start, where a delayed check finishes it.
     */
    fun toggle(context: Context, pr: BroadcastReceiver.PendingResult) {
        // handedOff marks that the delayed check owns pr.finish; every other path, including the
        // returns and exceptions, finishes it in finally.
        val ctx = context.applicationContext
        var handedOff = false
        try {
            NativeLog.i(TAG, "tap: status=${QuickConnect.persistedStatus(ctx)}")
            // decide is called with true here, unlike the render-time call with false.
            when (val tap = QuickConnect.decide(ctx, TAG, true)) {
                QuickConnect.Tap.Stop -> {
                    val stopIntent = Intent(ctx, KeqdisVpnService::class.java)
                        .setAction(KeqdisVpnService.ACTION_STOP)
                    // If startService throws, stopService is tried with the same intent instead.
                    runCatching { ctx.startService(stopIntent) }.onFailure { runCatching { ctx.stopService(stopIntent) } }
                    return
                }
                QuickConnect.Tap.OpenApp ->
                    return open(ctx, QuickConnect.openAppIntent(ctx, true))
                QuickConnect.Tap.ConsentActivity ->
                    return open(ctx, QuickConnect.quickConnectIntent(ctx))
                is QuickConnect.Tap.Start -> {
                    // Taken before the start, so the later check can tell whether the service
                    // accepted a start after this tap.
                    val tapAt = SystemClock.elapsedRealtime()
                    try {
                        // From API 26 the foreground variant is used, as that is how a service can
                        // be started from the background there.
                        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(tap.intent)
                        else ctx.startService(tap.intent)
                    } catch (e: Exception) {
                        val m = "tap: service start refused by system: $e"
                        Log.e(TAG, m); NativeLog.append("ERROR", TAG, m, null)
                        // After a refused start the quick connect screen opens and the widgets are
                        // repainted.
                        QuickConnect.rememberDirectStartBlocked(ctx)
                        open(ctx, QuickConnect.quickConnectIntent(ctx))
                        refresh(ctx)
                        return
                    }
                    handedOff = true
                    // If the service has not accepted the start since the tap, the system
                    // silently blocked it: remember that and re-render.
                    handler.postDelayed({
                        runCatching {
                            // A startAcceptedAt older than tapAt means no start was accepted since
                            // this tap. pr.finish runs after the check even if it throws, since
                            // the check is inside runCatching.
                            if (KeqdisVpnService.startAcceptedAt < tapAt) {
                                val m = "tap: service never got the start, likely blocked by the OEM"
                                Log.e(TAG, m); NativeLog.append("ERROR", TAG, m, null)
                                QuickConnect.rememberDirectStartBlocked(ctx)
                                refresh(ctx)
                            }
                        }
                        pr.finish()
                    }, 2500L)
                }
            }
        } catch (t: Throwable) {
            // Logged only; finally still finishes the broadcast unless the delayed check was
            // posted.
            val m = "tap failed: $t"
            Log.e(TAG, m, t); NativeLog.append("ERROR", TAG, m, t)
        } finally { if (!handedOff) pr.finish() }
    }
}
