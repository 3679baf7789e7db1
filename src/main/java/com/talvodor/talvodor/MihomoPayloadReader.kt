/*
 * Reads the port and secret of the last mihomo config named in the saved quick-settings
 * preferences. It also deletes the app's stored core config files.
 */
package com.talvodor.talvodor

import android.content.Context

import java.io.File

import kotlin.io.readText

import org.json.JSONObject

class MihomoPayloadReader(private val context: Context) {

    fun readPayload(): Map<String, Any>? = runCatching {
        val qsPrefs = context.getSharedPreferences("keqdis_vpn_prefs", Context.MODE_PRIVATE)
        // Any other core kind, or a missing kind, yields null.
        if (qsPrefs.getString("qs_last_core_kind", "") != "mihomo") return null

        val path = qsPrefs.getString("qs_last_xray_config", "").orEmpty()
        if (path.isEmpty()) return null

        val file = File(path)
        if (!file.isFile) return null

        val obj = JSONObject(file.readText())
        val controller = obj.optString("external-controller")
        val secret = obj.optString("secret")
        val api = mihomoApiOf(controller, secret)

        // A null from mihomoApiOf gives null. Any exception in the block, including one from toInt
        // or the JSON parse, also ends as null through getOrNull.
        api?.let { mapOf("port" to it.first.toInt(), "secret" to it.second) }
    }.getOrNull()

    fun clearConfigs(): kotlin.Result<Boolean> {
        // A failure to delete the xray config is ignored; only the mihomo result is reported
        runCatching {
            File(context.filesDir, "xray_config.json").delete()
        }
        // On success this holds the boolean from delete, which is false when the file was absent
        // or not removed.
        return runCatching {
            File(context.filesDir, "mihomo_config.yaml").delete()
        }
    }
}
