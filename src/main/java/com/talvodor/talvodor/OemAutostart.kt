/*
 * Vendor screens where the user lets the app start in the background ("autostart"), picked by the
 * device manufacturer; open launches the first one this device has, else the app's details screen.
 */
package com.talvodor.talvodor

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.util.Locale

object OemAutostart {
    private val SCREENS = mapOf(
        "xiaomi" to listOf(
            "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
        ),
        "huawei" to listOf(
            "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager/.optimize.process.ProtectActivity",
        ),
        "oppo" to listOf(
            "com.coloros.safecenter/.permission.startup.StartupAppListActivity",
            "com.coloros.safecenter/.startupapp.StartupAppListActivity",
        ),
        "vivo" to listOf("com.vivo.permissionmanager/.activity.BgStartUpManagerActivity"),
        "asus" to listOf("com.asus.mobilemanager/.powersaver.PowerSaverSettings"),
        "letv" to listOf("com.letv.android.letvsafe/.AutobootManageActivity"),
    )

    /** The autostart screens of this device's manufacturer, or null when it has none. */
    fun vendorScreens(): List<ComponentName>? {
        val key = Build.MANUFACTURER.lowercase(Locale.ROOT)
        return SCREENS[key]?.mapNotNull(ComponentName::unflattenFromString)
    }

    /** The vendor screens that resolve on this device. */
    fun screens(context: Context): List<Intent> = vendorScreens().orEmpty()
        .map { Intent().setComponent(it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        .filter { context.packageManager.resolveActivity(it, 0) != null }

    fun open(context: Context) {
        val intent = screens(context).firstOrNull()
            ?: Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
