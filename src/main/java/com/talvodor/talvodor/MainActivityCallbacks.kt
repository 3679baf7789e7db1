/*
 * Dispatches Flutter method-channel calls and activity results for MainActivity, with classId,
 * fixed at construction, choosing which set of behaviour applies. With classId 0, onMethodCall
 * serves the main channel: device queries, window and widget updates, update-download
 * notifications, VPN control, network probes and document saving. With any other classId it
 * handles only startWatch and stopWatch. The two entry points share state through the activity:
 * saveDocument stores pendingSaveResult and pendingSaveBytes, which onActivityResult consumes
 * under classId 0, and requestVpnPermission stores pendingPermissionResult and
 * permissionRequestInFlight, which onActivityResult clears under classId 1. Slow work runs on
 * activity.mainScope with blocking parts moved to Dispatchers.IO, so those replies arrive later
 * from the coroutine.
 */
package com.talvodor.talvodor

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.app.NotificationCompat
import androidx.datastore.core.Api26Impl
import androidx.lifecycle.Lifecycle
import androidx.tracing.TraceApi29Impl

import com.mr.flutter.plugin.filepicker.MethodResultWrapper

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// classId 0: main method channel and the save-document result; classId 1: theme watch channel and the VPN permission result.
internal class MainActivityCallbacks(private val activity: MainActivity, private val classId: Int) :
    MethodChannel.MethodCallHandler, ActivityResultCallback<ActivityResult> {

    /**
     * Each branch answers through result, either at once or later from a launched coroutine or a
     * delegated method. Names that match no branch get notImplemented, which Flutter reports on
     * the Dart side as a missing plugin implementation.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (classId) {
            0 -> {
                // These are default timeouts in milliseconds: URL probes fall back to 15 s and
                // speed probes to 20 s.
                val urlTestTimeoutDefault = 15_000
                val speedTestTimeoutDefault = 20_000
                val defaultCore = "xray"
                // -1 marks an absent value: an omitted download percent, or xrayPid when no
                // service is bound.
                val unsetValue = -1
                when (call.method) {
                    "isWatch" -> {
                        val uiMode = activity.resources.configuration.uiMode
                        // The as? cast yields null instead of throwing when the service is
                        // missing, and a null modeType can never equal UI_MODE_TYPE_WATCH.
                        val modeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                        val modeType = modeManager?.currentModeType
                        val watchFeature =
                            activity.packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)
                        // Any one signal is enough: the system feature flag, the UiModeManager
                        // mode type, or the type bits of configuration.uiMode isolated with
                        // UI_MODE_TYPE_MASK.
                        val platformWatch =
                            watchFeature ||
                                modeType == Configuration.UI_MODE_TYPE_WATCH ||
                                (uiMode and Configuration.UI_MODE_TYPE_MASK) ==
                                Configuration.UI_MODE_TYPE_WATCH
                        result.success(platformWatch)
                    }

                    "isTelevision" -> {
                        val modeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                        // Only UiModeManager is consulted here, and a missing manager answers
                        // false.
                        val isTv = modeManager != null &&
                            modeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                        result.success(isTv)
                    }

                    "setWindowBackgroundColor" -> {
                        // The color is read as Number because Dart ints can arrive as Int or Long.
                        // An opaque ARGB value such as 0xFF000000 (4278190080) is above
                        // Int.MAX_VALUE, so it arrives as Long, and toInt keeps its low 32 bits
                        // (-16777216), which is the same ARGB pattern.
                        val color = call.argument<Number>("color")?.toInt()
                        if (color == null) {
                            result.error("INVALID_ARGS", "Missing color", null)
                        } else {
                            // The color is saved in keqdis_window under window_background before
                            // it is applied to the window. apply() writes in the background and
                            // does not block this call.
                            activity.getSharedPreferences("keqdis_window", Context.MODE_PRIVATE)
                                .edit()
                                .putInt("window_background", color)
                                .apply()
                            activity.window.setBackgroundDrawable(ColorDrawable(color))
                            result.success(null)
                        }
                    }

                    "updateHomeWidget" -> {
                        // Each of the four maps is passed as received and is null when Dart
                        // omitted it.
                        HomeWidget.store(
                            activity.applicationContext,
                            call.argument<Map<Any?, Any?>>("colors"),
                            call.argument<Map<String, Any?>>("server"),
                            call.argument<Map<Any?, Any?>>("lightColors"),
                            call.argument<Map<Any?, Any?>>("darkColors"),
                        )
                        result.success(null)
                    }

                    "getSystemAccentColor" -> result.success(activity.collectAccentCandidates())

                    "getLaunchAction" -> result.success(activity.trustedLaunchAction())

                    "clearLaunchAction" -> {
                        // This records the handled action as "taskId:action" (task 12 with action
                        // "connect" becomes "12:connect") only when trustedLaunchAction returns
                        // one. The action extra is then stripped and the intent replaced with a
                        // bare ACTION_MAIN, so the current intent no longer carries the action.
                        activity.trustedLaunchAction()?.let { action ->
                            activity.getSharedPreferences("keqdis_window", Context.MODE_PRIVATE)
                                .edit()
                                .putString("launch_action_handled", activity.taskId.toString() + ":" + action)
                                .apply()
                        }
                        activity.intent?.removeExtra("action")
                        activity.intent = Intent(Intent.ACTION_MAIN)
                        result.success(null)
                    }

                    "getStatus" -> {
                        // A bind is requested only when no binder exists. vpnSnapshot is then
                        // called at once without waiting for anything.
                        if (activity.vpnServiceBinder == null) activity.ensureVpnServiceBound()
                        result.success(activity.vpnSnapshot(null, null))
                    }

                    "openAppSettings" -> {
                        try {
                            // This opens the system details screen for this package. NEW_TASK is
                            // added to the intent, and any launch exception becomes
                            // OPEN_SETTINGS_FAILED instead of crashing the handler.
                            activity.startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.packageName, null),
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                            result.success(true)
                        } catch (err: Exception) {
                            result.error("OPEN_SETTINGS_FAILED", err.message, null)
                        }
                    }

                    "startUpdateDownload" -> {
                        val context = activity.applicationContext
                        val channelName =
                            call.argument<String>("channel") ?: "Update"
                        // The shared statics are set before the service starts, so the title, the
                        // reset percent of -1 and wanted=true are already in place when it reads
                        // them.
                        UpdateDownloadService.title =
                            call.argument<String>("title") ?: ""
                        UpdateDownloadService.percent = -1
                        UpdateDownloadService.wanted = true
                        // The channel id "talvodor_update_download" is passed here at low
                        // importance, with the Dart-supplied name defaulting to "Update".
                        Api26Impl.channel(
                            context,
                            "talvodor_update_download",
                            channelName,
                            NotificationManager.IMPORTANCE_LOW,
                        )
                        try {
                            // If the start is refused, wanted is reset and the error is logged to
                            // both Logcat and NativeLog. The call still replies success(null) in
                            // every case.
                            TraceApi29Impl.startForegroundService(
                                context,
                                Intent(
                                    context,
                                    UpdateDownloadService::class.java,
                                )
                            )
                        } catch (err: Exception) {
                            UpdateDownloadService.wanted = false
                            Log.e("KEQDIS", "update download service refused: $err", null)
                            NativeLog.append("ERROR", "KEQDIS", "update download service refused: $err", null)
                        }
                        result.success(null)
                    }

                    "updateDownloadProgress" -> {
                        val wanted = UpdateDownloadService.wanted
                        val context = activity.applicationContext
                        // The percent is stored even when nothing is posted, so a missing argument
                        // sets it back to -1.
                        UpdateDownloadService.percent =
                            call.argument<Int>("percent") ?: unsetValue
                        val percent = UpdateDownloadService.percent
                        // The progress notification is posted only while a download is wanted and
                        // a running service instance exists.
                        if (wanted && UpdateDownloadService.running != null) {
                            Api26Impl.manager(context).notify(
                                UpdateDownloadService.NOTIFICATION_ID,
                                Api26Impl.progress(percent, context, UpdateDownloadService.title),
                            )
                        }
                        result.success(null)
                    }

                    "stopUpdateDownload" -> {
                        // wanted is cleared first. A running service then drops its foreground
                        // notification (STOP_FOREGROUND_REMOVE) and stops itself, and with no
                        // running instance only the flag changes.
                        UpdateDownloadService.wanted = false
                        UpdateDownloadService.running?.apply {
                            stopForeground(Service.STOP_FOREGROUND_REMOVE)
                            stopSelf()
                        }
                        result.success(null)
                    }

                    "showUpdateNotice" -> {
                        val context = activity.applicationContext
                        val channelName = call.argument<String>("channel") ?: "Update"
                        val title = call.argument<String>("title") ?: ""
                        val text = call.argument<String>("text") ?: ""
                        // Update notices use their own channel, "talvodor_update_result", at
                        // default importance, kept apart from the low-importance progress channel.
                        Api26Impl.channel(
                            context,
                            "talvodor_update_result",
                            channelName,
                            NotificationManager.IMPORTANCE_DEFAULT,
                        )
                        val manager = Api26Impl.manager(context)
                        // Id 4_102 is the id cancelUpdateNotice removes, and posting again with
                        // the same id replaces the earlier notice instead of stacking.
                        manager.notify(
                            4_102,
                            NotificationCompat.Builder(context, "talvodor_update_result")
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(title)
                                .setContentText(text)
                                .setAutoCancel(true)
                                .setContentIntent(
                                    PendingIntent.getActivity(
                                        context,
                                        40,
                                        Intent(context, MainActivity::class.java).apply {
                                            // Tapping the notice opens MainActivity with NEW_TASK
                                            // and CLEAR_TOP. Request code 40 with
                                            // FLAG_UPDATE_CURRENT reuses one PendingIntent and
                                            // updates its extras, and FLAG_IMMUTABLE is mandatory
                                            // from Android 12 on.
                                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        },
                                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                                    )
                                )
                                .build(),
                        )
                        result.success(null)
                    }

                    "cancelUpdateNotice" -> {
                        (activity.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                            .cancel(4_102)
                        result.success(null)
                    }

                    "syncSessionSnapshot" -> {
                        // The activity owns the whole reply for this method, including any error.
                        activity.syncIdleSessionSnapshot(call, result)
                    }

                    "clearSessionSnapshot" -> {
                        // While a live QuickConnect session is active the snapshot is kept and
                        // false is returned. Otherwise the data is cleared off the main thread,
                        // and true is sent only after the clear finishes.
                        if (QuickConnect.liveActive()) {
                            result.success(false)
                        } else {
                            activity.mainScope.launch {
                                withContext(Dispatchers.IO) {
                                    QuickConnect.clearData(activity)
                                }
                                result.success(true)
                            }
                        }
                    }

                    "isIgnoringBatteryOptimizations" -> {
                        // A missing PowerManager counts as not exempt.
                        val power: PowerManager? =
                            activity.getSystemService(PowerManager::class.java)
                        result.success(
                            power?.isIgnoringBatteryOptimizations(activity.packageName) ?: false
                        )
                    }

                    "requestIgnoreBatteryOptimizations" -> {
                        try {
                            // This asks for the exemption dialog for this package directly.
                            // Failures to launch it become BATTERY_OPT_REQUEST_FAILED.
                            activity.startActivity(
                                Intent(
                                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                    Uri.fromParts("package", activity.packageName, null),
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                            result.success(true)
                        } catch (err: Exception) {
                            result.error("BATTERY_OPT_REQUEST_FAILED", err.message, null)
                        }
                    }

                    "getOemAutostart" -> {
                        result.success(
                            when {
                                // The checks run in order: no vendor screens gives "none", screens
                                // that resolve for this activity give "screen", and anything else
                                // falls back to "appDetails".
                                OemAutostart.vendorScreens() == null -> "none"
                                OemAutostart.screens(activity).isNotEmpty() -> "screen"
                                else -> "appDetails"
                            }
                        )
                    }

                    "openOemAutostart" -> {
                        try {
                            // Any exception from OemAutostart.open becomes OPEN_AUTOSTART_FAILED,
                            // and success means the launch did not throw.
                            OemAutostart.open(activity)
                            result.success(true)
                        } catch (err: Exception) {
                            result.error("OPEN_AUTOSTART_FAILED", err.message, null)
                        }
                    }

                    "getDeviceModel" -> result.success(Build.MODEL ?: "Android Device")
                    "getAndroidId" -> {
                        val id = Settings.Secure.getString(
                            activity.contentResolver,
                            Settings.Secure.ANDROID_ID,
                        )
                        // A null ANDROID_ID is reported as an empty string.
                        result.success(id ?: "")
                    }


                    "requestVpnPermission" -> {
                        // VpnService.prepare returns null once the user has already granted VPN
                        // consent. In that case no dialog is needed, and any stale in-flight flag
                        // is cleared.
                        val intent = VpnService.prepare(activity)
                        if (intent == null) {
                            activity.permissionRequestInFlight = false
                            result.success(true)
                        } else {
                            // A second request is refused only when both the flag is set and a
                            // result is waiting. A set flag with no pending result therefore lets
                            // a new dialog launch.
                            if (activity.permissionRequestInFlight && activity.pendingPermissionResult != null) {
                                result.error("PERMISSION_IN_PROGRESS", "VPN permission dialog is already shown", null)
                            } else {
                                activity.permissionRequestInFlight = true
                                activity.pendingPermissionResult = result
                                // This call gets its reply later, from onActivityResult under
                                // classId 1, which answers true only for RESULT_OK.
                                activity.vpnPermissionLauncher.launch(intent)
                            }
                        }
                    }

                    "getInstalledApps" -> {
                        // System apps are included only when the argument is exactly true, so null
                        // or a missing key means false.
                        val includeSystem = call.argument<Boolean>("includeSystem") == true
                        activity.mainScope.launch {
                            InstalledAppsLoader().loadApps(activity, includeSystem, MethodResultWrapper(result))
                        }
                    }

                    "getProcessExits" -> result.success(ProcessExits.recent(activity))

                    "getInstalledApk" -> result.success(activity.applicationInfo.sourceDir)

                    "getDialFailures" -> result.success(NativeHelper.dialFailures())

                    "getNativeInternals" -> result.success(
                        mapOf(
                            "nativeLibraryDir" to activity.applicationInfo.nativeLibraryDir,
                            "xrayPid" to (activity.vpnServiceBinder?.service?.xrayPid ?: unsetValue),
                            "coreKind" to (activity.vpnServiceBinder?.service?.lastCoreKind
                                ?: activity.getSharedPreferences("keqdis_vpn_prefs", Context.MODE_PRIVATE)
                                    .getString("qs_last_core_kind", "")
                                ?: ""),
                            "abis" to Build.SUPPORTED_ABIS.toList(),
                            "sdkInt" to Build.VERSION.SDK_INT,
                            "release" to (Build.VERSION.RELEASE ?: ""),
                            "manufacturer" to (Build.MANUFACTURER ?: ""),
                        )
                    )

                    "getPhysicalNetworks" -> result.success(
                        mapOf(
                            "count" to KeqdisVpnService.physicalNetworks,
                            "changes" to KeqdisVpnService.networkChanges,
                        )
                    )

                    "getPhysicalNetworkTag" -> activity.mainScope.launch {
                        result.success(currentPhysicalNetworkTag(activity))
                    }

                    "getNativeLog" -> activity.mainScope.launch {
                        // The native log is read on the IO dispatcher, and the reply is sent back
                        // on the main scope.
                        val text = withContext(Dispatchers.IO) { readNativeLog() }
                        result.success(text)
                    }

                    "getSocksCredentials" -> {
                        // Every call makes a fresh pair, with 16 and 24 passed as the token
                        // lengths, and replaces any earlier pending pair on the activity. stopVpn
                        // clears the pair, and the log line never prints the values.
                        activity.pendingSocksUsername = randomToken(16)
                        activity.pendingSocksPassword = randomToken(24)
                        Log.d("KEQDIS", "getSocksCredentials: generated new credentials")
                        result.success(
                            mapOf(
                                "username" to activity.pendingSocksUsername,
                                "password" to activity.pendingSocksPassword,
                            )
                        )
                    }

                    "getActiveSocksCredentials" -> {
                        val prefs = activity.getSharedPreferences("keqdis_vpn_prefs", Context.MODE_PRIVATE)
                        val liveCredentials = activity.vpnServiceBinder?.service?.coreCredentials
                        // Missing preference keys become empty strings, so storedCredentials
                        // always exists and only isComplete decides whether it is used.
                        val storedCredentials = ProxyCredentials(
                            prefs.getString("core_socks_username", "") ?: "",
                            prefs.getString("core_socks_password", "") ?: "",
                        )
                        // Prefer the running core's credentials, fall back to the last stored ones.
                        val credentials = if (liveCredentials != null && liveCredentials.isComplete) {
                            liveCredentials
                        } else if (storedCredentials.isComplete) {
                            storedCredentials
                        } else {
                            null
                        }
                        // When neither source is complete, both fields come back as empty strings
                        // rather than null. Live credentials that exist but are incomplete lose to
                        // a complete stored pair.
                        result.success(
                            mapOf(
                                "username" to (credentials?.username ?: ""),
                                "password" to (credentials?.password ?: ""),
                            )
                        )
                    }

                    "startVpn" -> {
                        // The defaults are backend "xray" and SOCKS port 2080. Package lists
                        // silently drop entries that are not strings.
                        val backend = call.argument<String>("vpnBackend") ?: "xray"
                        val socksPort = call.argument<Int>("socksPort") ?: 2080
                        val serverName =
                            call.argument<String>("serverName")
                        val serverId = call.argument<String>("serverId")
                        val excludePackages = call.argument<List<*>>("excludePackages")
                            ?.filterIsInstance<String>() ?: emptyList()
                        val includePackages = call.argument<List<*>>("includePackages")
                            ?.filterIsInstance<String>() ?: emptyList()
                        val socksUsername =
                            call.argument<String>("socksUsername") ?: ""
                        val socksPassword =
                            call.argument<String>("socksPassword") ?: ""
                        val socksCredentials = ProxyCredentials(socksUsername, socksPassword)
                        // Any tunnelMode other than exactly "proxy", including null, is normalised
                        // to "tun".
                        val tunnelMode = if (call.argument<String>("tunnelMode") == "proxy") "proxy" else "tun"
                        when (backend) {
                            "xray" -> {
                                val xrayConfig = call.argument<String>("xrayConfig")
                                if (xrayConfig == null) {
                                    result.error("INVALID_ARGS", "Missing xrayConfig", null)
                                } else {
                                    // The xray path takes its engine from coreEngine, defaulting
                                    // to "chain", and writes xray_config.json. startVpnWithXray
                                    // owns the reply from here.
                                    activity.startVpnWithXray(
                                        xrayConfig,
                                        socksPort,
                                        excludePackages,
                                        includePackages,
                                        serverName,
                                        result,
                                        call.argument<String>("coreEngine") ?: "chain",
                                        "xray",
                                        "xray_config.json",
                                        tunnelMode,
                                        socksCredentials,
                                        serverId,
                                    )
                                }
                            }
                            "mihomo" -> {
                                val mihomoConfig = call.argument<String>("mihomoConfig")
                                if (mihomoConfig == null) {
                                    result.error("INVALID_ARGS", "Missing mihomoConfig", null)
                                } else {
                                    // Mihomo reuses the same start path with a fixed "chain"
                                    // engine, the "mihomo" core kind and mihomo_config.yaml. Only
                                    // the config key and these three values differ from the xray
                                    // branch.
                                    activity.startVpnWithXray(
                                        mihomoConfig,
                                        socksPort,
                                        excludePackages,
                                        includePackages,
                                        serverName,
                                        result,
                                        "chain",
                                        "mihomo",
                                        "mihomo_config.yaml",
                                        tunnelMode,
                                        socksCredentials,
                                        serverId,
                                    )
                                }
                            }
                            else -> result.error("UNSUPPORTED_BACKEND", "Unsupported VPN backend: $backend", null)
                        }
                    }

                    "reloadMihomoConfig" -> {
                        val mihomoConfig = call.argument<String>("mihomoConfig")
                        val binder = activity.vpnServiceBinder
                        // An empty or missing config, or no bound service, answers false without
                        // touching the core. Otherwise the binder's callback supplies the reply.
                        if (mihomoConfig.isNullOrEmpty() || binder == null) {
                            result.success(false)
                        } else {
                            binder.reloadMihomoConfig(
                                mihomoConfig,
                                call.argument<String>("serverName"),
                                call.argument<String>("serverId"),
                            ) { reloaded -> result.success(reloaded) }
                        }
                    }

                    "getMihomoApi" -> activity.mainScope.launch {
                        result.success(MihomoPayloadReader(activity).readPayload())
                    }

                    "stopVpn" -> {
                        // The pending SOCKS pair is discarded so the next start needs fresh
                        // credentials.
                        activity.pendingSocksUsername = null
                        activity.pendingSocksPassword = null
                        val stopIntent = Intent(activity, KeqdisVpnService::class.java).apply {
                            action = KeqdisVpnService.ACTION_STOP
                        }
                        // The STOP action is delivered through startService. If that throws, for
                        // example because background starts are restricted, stopService is tried
                        // instead, and the method replies null in every case.
                        runCatching { activity.startService(stopIntent) }.onFailure {
                            runCatching { activity.stopService(stopIntent) }
                        }
                        result.success(null)
                    }

                    "toggleVpn" -> {
                        try {
                            // The service receives the TOGGLE action, and true only means the
                            // intent was delivered without an exception.
                            val toggleIntent = Intent(activity, KeqdisVpnService::class.java).apply {
                                action = KeqdisVpnService.ACTION_TOGGLE
                            }
                            activity.startService(toggleIntent)
                            result.success(true)
                        } catch (err: Exception) {
                            result.error("TOGGLE_FAILED", err.message, null)
                        }
                    }

                    "getPing" -> {
                        // The defaults are an empty host, port 0 and a 5 000 ms timeout. The ping
                        // result is passed through unchanged.
                        val host = call.argument<String>("address") ?: ""
                        val port = call.argument<Int>("port") ?: 0
                        val timeout = call.argument<Int>("timeoutMs") ?: 5_000
                        activity.mainScope.launch {
                            PingLoader(MethodResultWrapper(result), host, port, timeout).run()
                        }
                    }

                    "xraySpeedTest" -> {
                        val config = call.argument<String>("xrayConfig")
                        val socksPort = call.argument<Int>("socksPort")
                        val url = call.argument<String>("downloadUrl")
                            ?: "https://speed.cloudflare.com/__down?bytes=2000000"
                        val timeout = call.argument<Int>("timeoutMs") ?: speedTestTimeoutDefault
                        // A blank config, a missing port, or a port of zero or below fails before
                        // any probe starts.
                        if (config.isNullOrBlank() || socksPort == null || socksPort <= 0) {
                            result.error("INVALID_ARGS", "Missing xrayConfig or socksPort", null)
                        } else {
                            activity.mainScope.launch {
                                val kbps = withContext(Dispatchers.IO) {
                                    activity.xraySpeedTestPayload(config, socksPort, url, timeout).kbps ?: -1
                                }
                                // A negative result means the probe failed, so -1 becomes
                                // PROBE_FAILED with an empty message, while any result of zero or
                                // more is returned as the speed.
                                if (kbps < 0) result.error("PROBE_FAILED", "", null) else result.success(kbps)
                            }
                        }
                    }

                    "xraySpeedTestBatch" -> {
                        val socksPort = call.argument<Int>("socksPort")
                        val core = call.argument<String>("core") ?: defaultCore
                        val downloadUrl = call.argument<String>("downloadUrl")
                            ?: "https://speed.cloudflare.com/__down?bytes=2000000"
                        val timeout = call.argument<Int>("timeoutMs") ?: speedTestTimeoutDefault
                        val items = call.argument<List<String>>("items")
                        // Each item is a config string probed through the given SOCKS port using
                        // core, which defaults to "xray". The result list is returned as-is, with
                        // no negative check.
                        if (socksPort == null || socksPort <= 0 || items.isNullOrEmpty()) {
                            result.error("INVALID_ARGS", "Missing socksPort or items", null)
                        } else {
                            activity.mainScope.launch {
                                val results = withContext(Dispatchers.IO) {
                                    activity.xraySpeedTestBatchPayload(core, items, socksPort, downloadUrl, timeout)
                                }
                                result.success(results)
                            }
                        }
                    }

                    "xrayUrlTest" -> {
                        val config = call.argument<String>("xrayConfig")
                        val socksPort = call.argument<Int>("socksPort")
                        val url = call.argument<String>("testUrl")
                            ?: "https://connectivitycheck.gstatic.com/generate_204"
                        val timeout = call.argument<Int>("timeoutMs") ?: urlTestTimeoutDefault
                        if (config.isNullOrBlank() || socksPort == null || socksPort <= 0) {
                            result.error("INVALID_ARGS", "Missing xrayConfig or socksPort", null)
                        } else {
                            activity.mainScope.launch {
                                val delay = withContext(Dispatchers.IO) {
                                    activity.xrayUrlTestPayload(config, socksPort, url, timeout).latencyMs ?: -1
                                }
                                // A negative delay is reported as PROBE_FAILED, and zero or more
                                // is returned as the delay.
                                if (delay < 0) result.error("PROBE_FAILED", "", null) else result.success(delay)
                            }
                        }
                    }

                    "xrayUrlTestMulti" -> {
                        val config = call.argument<String>("config")
                        val core = call.argument<String>("core") ?: defaultCore
                        val url = call.argument<String>("testUrl") ?: "https://connectivitycheck.gstatic.com/generate_204"
                        val timeout = call.argument<Int>("timeoutMs") ?: urlTestTimeoutDefault
                        val keepAlive = call.argument<Boolean>("keepAlive") ?: true
                        val parallel = call.argument<Int>("concurrency") ?: 16
                        val probes = call.argument<List<Map<String, Any?>>>("probes")
                        if (config.isNullOrBlank() || probes.isNullOrEmpty()) {
                            result.error("INVALID_ARGS", "Missing config or probes", null)
                        } else {
                            val batchId = call.argument<String>("batchId")
                            // Per-probe results are only streamed back when the caller tagged the batch.
                            val onProbeResult = batchId?.let { CompletionCallback(activity, 0, it) }
                            activity.mainScope.launch {
                                // keepAlive defaults to true and concurrency to 16. The full
                                // result set is still returned at the end even when per-probe
                                // results were streamed.
                                xrayUrlTestMulti(MethodResultWrapper(result), probes, core, config, activity, url, timeout, keepAlive, parallel) {
                                    onProbeResult?.invoke(it)
                                }
                            }
                        }
                    }

                    "xrayUrlTestBatch" -> {
                        val socksPort = call.argument<Int>("socksPort")
                        val core = call.argument<String>("core") ?: defaultCore
                        val url = call.argument<String>("testUrl")
                            ?: "https://connectivitycheck.gstatic.com/generate_204"
                        val timeout = call.argument<Int>("timeoutMs") ?: urlTestTimeoutDefault
                        val keepAlive = call.argument<Boolean>("keepAlive") ?: true
                        val items = call.argument<List<Map<String, Any?>>>("items")
                        if (socksPort == null || socksPort <= 0 || items.isNullOrEmpty()) {
                            result.error("INVALID_ARGS", "Missing socksPort or items", null)
                        } else {
                            activity.mainScope.launch {
                                // This is the list form of xrayUrlTest, with keepAlive on by
                                // default.
                                activity.xrayUrlTestBatch(result, core, items, socksPort, url, timeout, keepAlive)
                            }
                        }
                    }

                    "getPendingDeepLink" -> {
                        // The deep link is handed over once and then cleared, so a second call
                        // returns null until a new link arrives.
                        result.success(activity.pendingDeepLink)
                        activity.pendingDeepLink = null
                    }

                    "getXrayLogs" -> {
                        // Without maxLines, up to 300 log lines are requested.
                        val maxLines = call.argument<Int>("maxLines") ?: 300
                        activity.mainScope.launch {
                            fetchXrayLogs(MethodResultWrapper(result), maxLines, activity)
                        }
                    }

                    "saveDocument" -> {
                        val fileName = call.argument<String>("fileName") ?: ""
                        val mimeType = call.argument<String>("mimeType") ?: "application/octet-stream"
                        val bytes = call.argument<ByteArray>("bytes") ?: ByteArray(0)
                        // Only one save dialog may be open at a time, because the result and the
                        // bytes sit in single activity fields until onActivityResult picks them
                        // up.
                        if (activity.pendingSaveResult != null) {
                            result.error("SAVE_IN_PROGRESS", "Save dialog is already shown", null)
                        } else {
                            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                                addCategory(Intent.CATEGORY_OPENABLE)
                                // The MIME type defaults to application/octet-stream, and fileName
                                // only suggests a title in the picker.
                                type = mimeType
                                putExtra(Intent.EXTRA_TITLE, fileName)
                            }
                            activity.pendingSaveResult = result
                            activity.pendingSaveBytes = bytes
                            // If the picker cannot launch, both pending fields are rolled back so
                            // a later save is not blocked by SAVE_IN_PROGRESS.
                            try {
                                activity.saveDocumentLauncher.launch(intent)
                            } catch (err: Exception) {
                                activity.pendingSaveResult = null
                                activity.pendingSaveBytes = null
                                result.error("SAVE_UNAVAILABLE", err.message ?: err::class.java.simpleName, null)
                            }
                        }
                    }

                    "resolveConnectionOwners" -> {
                        val connections = call.argument<List<Map<String, Any?>>>("connections") ?: emptyList<Map<String, Any?>>()
                        // Below Android 10 (API 29), or with no connections, every connection gets
                        // an empty owner. The reply keeps index alignment, so three connections
                        // give ["", "", ""].
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || connections.isEmpty()) {
                            result.success(List(connections.size) { "" })
                        } else {
                            activity.mainScope.launch {
                                result.success(withContext(Dispatchers.IO) {
                                    resolveConnectionNames(activity, connections)
                                })
                            }
                        }
                    }

                    else -> result.notImplemented()
                }
            }
            else -> {
                when (call.method) {
                    "startWatch" -> {
                        // The flag is always set, but watchers are registered only when the
                        // lifecycle is at least STARTED, and otherwise only the flag changes here.
                        activity.systemThemeWatching = true
                        if (activity.lifecycleRegistry.state.isAtLeast(Lifecycle.State.STARTED)) {
                            activity.registerSystemThemeWatchers()
                        }
                        result.success(null)
                    }

                    "stopWatch" -> {
                        // Unregistering runs whatever the lifecycle state is.
                        activity.systemThemeWatching = false
                        activity.unregisterSystemThemeWatchers()
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            }
        }
    }

    override fun onActivityResult(result: ActivityResult) {
        when (classId) {
            0 -> {
                // A result with no pending save is ignored. Both fields are cleared before any
                // write, so a new saveDocument can start while this write runs.
                val pending = activity.pendingSaveResult ?: return
                val bytes = activity.pendingSaveBytes
                activity.pendingSaveResult = null
                activity.pendingSaveBytes = null
                val uri = result.data?.data
                // A cancelled picker, a missing URI or missing bytes answers null, which tells the
                // caller nothing was saved.
                if (result.resultCode != Activity.RESULT_OK || uri == null || bytes == null) {
                    pending.success(null)
                } else activity.mainScope.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            // writeDocument throws when no route gives a stream, so that reaches
                            // SAVE_FAILED like any write error. Success returns the document URI
                            // as a string.
                            activity.writeDocument(uri, bytes)
                        }
                        pending.success(uri.toString())
                    } catch (err: Exception) {
                        pending.error("SAVE_FAILED", err.message, null)
                    }
                }
            }

            1 -> {
                // The in-flight flag is cleared first, and a missing pending result is skipped by
                // the safe call. Consent is true only for RESULT_OK, and the field is then emptied
                // so the next request can launch.
                activity.permissionRequestInFlight = false
                activity.pendingPermissionResult?.success(result.resultCode == Activity.RESULT_OK)
                activity.pendingPermissionResult = null
            }
        }
    }
}
