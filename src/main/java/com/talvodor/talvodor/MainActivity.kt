/*
 * Flutter host activity whose companion builds a new-task MAIN intent aimed at this package's
 * LaunchAction class, with the action extra connect_from_notification.
 * The activity creates the main, theme, telemetry, ping-progress and media channels, keeps the
 * state their handlers share (pending results, sinks, the bound VPN service), and starts VPN
 * sessions from the saved snapshot.
 */
package com.talvodor.talvodor

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream

class MainActivity : FlutterActivity() {
  companion object {
    fun launchActionIntent(context: Context): Intent {
      return Intent(Intent.ACTION_MAIN)
        .setClassName(context.packageName, "com.talvodor.talvodor.LaunchAction")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra("action", "connect_from_notification")
    }

    private const val REQUEST_SAVE_DOCUMENT = 1
    private const val REQUEST_VPN_PERMISSION = 2
  }

  val mainScope = MainScope()
  var methodChannel: MethodChannel? = null
  var themeChannel: MethodChannel? = null
  var eventSink: EventChannel.EventSink? = null
  var pingProgressSink: EventChannel.EventSink? = null
  var telemetryJob: Job? = null
  var cardMedia: CardMedia? = null
  var vpnServiceBinder: KeqdisVpnService.LocalBinder? = null
  var serviceBound = false
  private val serviceConnection = ServiceConnectionListener(this)
  var pendingSaveResult: MethodChannel.Result? = null
  var pendingSaveBytes: ByteArray? = null
  var pendingPermissionResult: MethodChannel.Result? = null
  var permissionRequestInFlight = false
  var pendingSocksUsername: String? = null
  var pendingSocksPassword: String? = null
  var pendingDeepLink: String? = null
  var systemThemeWatching = false
  private var wallpaperListener: WallpaperColorsListener? = null
  private val resultCallbacks = HashMap<Int, ActivityResultCallback<ActivityResult>>()
  val saveDocumentLauncher = launcher(REQUEST_SAVE_DOCUMENT, MainActivityCallbacks(this, 0))
  val vpnPermissionLauncher = launcher(REQUEST_VPN_PERMISSION, MainActivityCallbacks(this, 1))

  private fun launcher(
    requestCode: Int, callback: ActivityResultCallback<ActivityResult>,
  ): ActivityResultLauncher<Intent> {
    resultCallbacks[requestCode] = callback
    return object : ActivityResultLauncher<Intent>() {
      override fun launch(input: Intent) = startActivityForResult(input, requestCode)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val window = getSharedPreferences("keqdis_window", Context.MODE_PRIVATE)
    if (window.contains("window_background")) {
      this.window.setBackgroundDrawable(ColorDrawable(window.getInt("window_background", 0)))
    }
    val messenger = binaryMessenger
    methodChannel = MethodChannel(messenger, "talvodor")
      .apply { setMethodCallHandler(MainActivityCallbacks(this@MainActivity, 0)) }
    themeChannel = MethodChannel(messenger, "talvodor_theme")
      .apply { setMethodCallHandler(MainActivityCallbacks(this@MainActivity, 1)) }
    EventChannel(messenger, "talvodor_telemetry").setStreamHandler(EventChannelHandler(this, 0))
    EventChannel(messenger, "talvodor_ping_progress").setStreamHandler(EventChannelHandler(this, 1))
    cardMedia = CardMedia(applicationContext, messenger)
    pendingDeepLink = deepLinkFrom(intent)
    ensureVpnServiceBound()
  }

  override fun onStart() {
    super.onStart()
    if (systemThemeWatching) registerSystemThemeWatchers()
    // A telemetry listener that subscribed while stopped starts streaming now.
    if (eventSink != null && telemetryJob == null) {
      telemetryJob = mainScope.launch { XrayLogsReader(this@MainActivity, 0).pollStatus(this) }
    }
  }

  override fun onResume() {
    super.onResume()
    refreshVpnSnapshot(this)
    mainScope.launch { avoidEfficiencyCoresAfterDelay() }
  }

  override fun onStop() {
    telemetryJob?.cancel()
    telemetryJob = null
    unregisterSystemThemeWatchers()
    super.onStop()
  }

  override fun onDestroy() {
    cardMedia?.close()
    if (serviceBound) runCatching { unbindService(serviceConnection) }
    serviceBound = false
    vpnServiceBinder?.service?.statusListener = null
    mainScope.cancel()
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    deepLinkFrom(intent)?.let { pendingDeepLink = it }
    trustedLaunchAction()?.let { notifyLaunchAction(this, it) }
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    resultCallbacks[requestCode]?.onActivityResult(ActivityResult(resultCode, data))
  }

  /**
   * The launch action this activity was started with, trusted only from the app's own
   * (non-exported) LaunchAction alias, not from a launch out of history, and not once handled in
   * this task.
   */
  fun trustedLaunchAction(): String? {
    val launch = intent ?: return null
    if (launch.component?.className != "com.talvodor.talvodor.LaunchAction") return null
    if (launch.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return null
    val action = launch.getStringExtra("action")?.takeIf { it in LAUNCH_ACTIONS } ?: return null
    val handled = getSharedPreferences("keqdis_window", Context.MODE_PRIVATE)
      .getString("launch_action_handled", null)
    return if (handled == "$taskId:$action") null else action
  }

  fun ensureVpnServiceBound() {
    if (serviceBound) return
    val bind = Intent(this, KeqdisVpnService::class.java)
    serviceBound = bindService(bind, serviceConnection, Context.BIND_AUTO_CREATE)
  }

  /** The VPN state as the Dart side sees it; [status] and [error] override the service's own. */
  fun vpnSnapshot(status: String?, error: String?): Map<String, Any?> {
    val service = vpnServiceBinder?.service
    val since = KeqdisVpnService.connectedSince
    return mapOf(
      "status" to (status ?: KeqdisVpnService.liveStatus),
      "pid" to (service?.xrayPid ?: -1),
      "downloadTotal" to (service?.downloadTotal?.get() ?: 0L),
      "uploadTotal" to (service?.uploadTotal?.get() ?: 0L),
      "downloadSpeed" to (service?.downloadSpeed?.get() ?: 0L),
      "uploadSpeed" to (service?.uploadSpeed?.get() ?: 0L),
      // Wall-clock milliseconds of the connect, 0 while not connected.
      "since" to (
        if (since > 0) System.currentTimeMillis() - (SystemClock.elapsedRealtime() - since) else 0L
      ),
      "server" to service?.serverName,
      "error" to (error ?: service?.lastError),
    )
  }

  fun emitVpnSnapshot(status: String? = null) = sendVpnSnapshot(status, null)

  /** Pushes the current state to the Dart side once the service is bound. */
  fun flowCollectorResult() = notifyVpnSnapshot(this, KeqdisVpnService.liveStatus)

  /**
   * Accent colours the system offers: the system accent (API 31+), then the wallpaper's colours.
   */
  fun collectAccentCandidates(): List<Int> {
    val colors = LinkedHashSet<Int>()
    if (Build.VERSION.SDK_INT >= 31) colors += getColor(android.R.color.system_accent1_500)
    val wallpaper = WallpaperManager.getInstance(this)
    runCatching { wallpaper.getWallpaperColors(WallpaperManager.FLAG_SYSTEM) }.getOrNull()?.let {
      listOfNotNull(it.primaryColor, it.secondaryColor, it.tertiaryColor)
        .forEach { c -> colors += c.toArgb() }
    }
    return colors.toList()
  }

  fun registerSystemThemeWatchers() {
    if (wallpaperListener != null) return
    wallpaperListener = WallpaperColorsListener(this).also {
      WallpaperManager.getInstance(this)
        .addOnColorsChangedListener(it, Handler(Looper.getMainLooper()))
    }
  }

  fun unregisterSystemThemeWatchers() {
    wallpaperListener?.let { WallpaperManager.getInstance(this).removeOnColorsChangedListener(it) }
    wallpaperListener = null
  }

  fun notifySystemThemeChanged() {
    themeChannel?.invokeMethod(
      "onSystemThemeChanged", mapOf("accentColors" to collectAccentCandidates()),
    )
  }

  /** The label of the app that owns [uid], or its package name when it has no label. */
  fun labelForUid(uid: Int): String {
    val pkg = packageManager.getPackagesForUid(uid)?.firstOrNull()
      ?: return packageManager.getNameForUid(uid).orEmpty()
    return runCatching {
      packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)
  }

  /** An app icon as a 96×96 PNG in Base64. */
  fun drawableToBase64(drawable: Drawable): String {
    val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
    drawable.setBounds(0, 0, 96, 96)
    drawable.draw(Canvas(bitmap))
    val png = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
    return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
  }

  /**
   * Writes [bytes] through the provider's file descriptor, truncating; false when it offers none.
   */
  fun writeThroughProvider(uri: Uri, bytes: ByteArray): Boolean =
    contentResolver.openFileDescriptor(uri, "rwt")?.use { fd ->
      FileOutputStream(fd.fileDescriptor).use { it.write(bytes) }
      true
    } ?: false

  /** Records the session that quick connect replays; snapshotStartIntent reads it back. */
  private fun saveSessionSnapshot(
    backend: String, tunnelMode: String, configPath: String, socksPort: Int,
    excludePackages: List<String>, includePackages: List<String>,
    credentials: ProxyCredentials, serverName: String?, serverId: String?,
  ) {
    getSharedPreferences("keqdis_vpn_prefs", Context.MODE_PRIVATE).edit()
      .putString("qs_last_backend", backend)
      .putString("qs_last_core_kind", backend)
      .putString("qs_last_tunnel_mode", tunnelMode)
      .putString("qs_last_xray_config", configPath)
      .putInt("qs_last_socks_port", socksPort)
      .putStringSet("qs_last_exclude_packages", excludePackages.toSet())
      .putStringSet("qs_last_include_packages", includePackages.toSet())
      .putString("qs_last_socks_username", credentials.username)
      .putString("qs_last_socks_password", credentials.password)
      .putString("qs_last_server_name", serverName)
      .putString("qs_last_server_id", serverId)
      .commit()
  }

  /**
   * Writes the config, records it as the session snapshot and starts the service with that
   * snapshot's START intent on [coreEngine]. Credentials left blank fall back to the pair
   * getSocksCredentials handed out; without a whole pair the start is refused before anything is
   * written, so the last good snapshot stays.
   */
  fun startVpnWithXray(
    config: String, socksPort: Int, excludePackages: List<String>, includePackages: List<String>,
    serverName: String?, result: MethodChannel.Result, coreEngine: String, coreKind: String,
    configFileName: String, tunnelMode: String, socksCredentials: ProxyCredentials,
    serverId: String?,
  ) {
    try {
      val credentials = if (socksCredentials.isComplete) socksCredentials
        else ProxyCredentials(pendingSocksUsername.orEmpty(), pendingSocksPassword.orEmpty())
      if (credentials.username.isBlank() || credentials.password.isBlank()) {
        return result.error("INVALID_ARGS", "Missing SOCKS credentials", null)
      }
      val path = writeXrayConfig(config, configFileName)
      saveSessionSnapshot(
        coreKind, tunnelMode, path, socksPort, excludePackages, includePackages, credentials,
        serverName, serverId,
      )
      val start = KeqdisVpnService.snapshotStartIntent(this)
        ?: return result.error("INVALID_ARGS", "Missing SOCKS credentials", null)
      startForegroundService(start.putExtra(KeqdisVpnService.EXTRA_CORE_ENGINE, coreEngine))
      ensureVpnServiceBound()
      result.success(true)
    } catch (err: Exception) {
      result.error("START_FAILED", err.message, null)
    }
  }

  /**
   * Records the session to replay while no tunnel runs; a live session's snapshot is kept (false).
   */
  fun syncIdleSessionSnapshot(call: MethodCall, result: MethodChannel.Result) {
    if (QuickConnect.liveActive()) return result.success(false)
    val backend = call.argument<String>("vpnBackend") ?: KeqdisVpnService.BACKEND_XRAY
    val mihomo = backend == KeqdisVpnService.BACKEND_MIHOMO
    val config = call.argument<String>(if (mihomo) "mihomoConfig" else "xrayConfig")
      ?: return result.error("INVALID_ARGS", "Missing config", null)
    try {
      saveSessionSnapshot(
        backend,
        if (call.argument<String>("tunnelMode") == "proxy") "proxy" else "tun",
        writeXrayConfig(config, if (mihomo) "mihomo_config.yaml" else "xray_config.json"),
        call.argument<Int>("socksPort") ?: 2080,
        call.argument<List<*>>("excludePackages")?.filterIsInstance<String>().orEmpty(),
        call.argument<List<*>>("includePackages")?.filterIsInstance<String>().orEmpty(),
        ProxyCredentials(
          call.argument<String>("socksUsername").orEmpty(),
          call.argument<String>("socksPassword").orEmpty(),
        ),
        call.argument<String>("serverName"),
        call.argument<String>("serverId"),
      )
      result.success(true)
    } catch (err: Exception) {
      result.error("SNAPSHOT_FAILED", err.message, null)
    }
  }
}
