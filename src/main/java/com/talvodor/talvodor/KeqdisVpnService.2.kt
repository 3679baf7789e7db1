/*
 * Reads which local HTTP proxy inbound an engine config exposes and mirrors its port and
 * credentials into SharedPreferences under flutter-prefixed keys. extractActiveHttpInbound parses
 * the config into an ActiveHttpInbound or null, and applyActiveHttpInboundToPrefs writes that
 * result or clears the keys when it is null.
 */
package com.talvodor.talvodor

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes the port, or removes all three keys when the inbound is null or its port is outside
 * 1..65535.
 */
fun applyActiveHttpInboundToPrefs(
    prefs: SharedPreferences,
    http: ActiveHttpInbound?
) {
    val e = prefs.edit()
    val port = http?.port
    val ok = port != null && http != null && port in 1..65535
    if (!ok) {
        e.remove("flutter.keqdis_active_http_port")
            .remove("flutter.keqdis_active_http_user")
            .remove("flutter.keqdis_active_http_pass")
            .apply()
        return
    }
    // The port is stored as a Long.
    e.putLong("flutter.keqdis_active_http_port", port!!.toLong())
    // Both credentials are kept only when both are non-empty; otherwise both keys are removed so
    // stale values do not remain.
    if (http.username.isNotEmpty() && http.password.isNotEmpty()) {
        e.putString("flutter.keqdis_active_http_user", http.username)
            .putString("flutter.keqdis_active_http_pass", http.password)
    } else {
        e.remove("flutter.keqdis_active_http_user")
            .remove("flutter.keqdis_active_http_pass")
    }
    e.apply()
}

fun extractActiveHttpInbound(
    json: String?,
    engine: String,
    fallbackUser: String,
    fallbackPass: String
): ActiveHttpInbound? {
    val raw = json?.trim().orEmpty()
    if (raw.isEmpty()) return null
    // Unparseable JSON gives a null obj rather than an exception, which lets the mihomo branch
    // fall back to text matching.
    val obj = runCatching { JSONObject(raw) }.getOrNull()

    if (engine == "mihomo") {
        if (obj != null) {
            // The port is read as a number first, then as a numeric string.
            val http = obj.optInt("port", 0).takeIf { it in 1..65535 }
                ?: obj.optString("port").toIntOrNull()?.takeIf { it in 1..65535 }
                ?: return null
            val auth = obj.optJSONArray("authentication")
            if (auth == null || auth.length() == 0) {
                return ActiveHttpInbound(username = "", port = http, password = "")
            }
            // Only the first "user:pass" entry is used, split at its first colon. For example,
            // "a:b:c" gives user "a" and password "b:c". An entry with no colon, or one that
            // starts with a colon, uses the fallbacks.
            val userPass = auth.optString(0)
            val colon = userPass.indexOf(':')
            return if (colon > 0) {
                ActiveHttpInbound(
                    username = userPass.substring(0, colon),
                    port = http,
                    password = userPass.substring(colon + 1)
                )
            } else {
                ActiveHttpInbound(username = fallbackUser, port = http, password = fallbackPass)
            }
        }
        // اگر JSON نیست، پورت را با الگو از متن بگیر
        val m = Regex("""(?m)^port:\s*['"]?(\d+)""").find(raw) ?: return null
        val port = m.groupValues.getOrNull(1)?.toIntOrNull()?.takeIf { it in 1..65535 }
            ?: return null
        // The credentials themselves are not parsed from text; an "authentication:" line only
        // switches to the fallbacks.
        val hasAuth = Regex("""(?m)^authentication:""").containsMatchIn(raw)
        return if (hasAuth) {
            ActiveHttpInbound(username = fallbackUser, port = port, password = fallbackPass)
        } else {
            ActiveHttpInbound(username = "", port = port, password = "")
        }
    }

    // فقط وقتی obj واقعاً JSON خوانده شده باشد
    if (obj == null) return null

    val inbounds = obj.optJSONArray("inbounds") ?: return null
    var picked: JSONObject? = null
    for (i in 0 until inbounds.length()) {
        val ib = inbounds.optJSONObject(i) ?: continue
        if (ib.optString("protocol") != "http") continue
        if (ib.optString("tag") == "http-in") {
            picked = ib
            break
        }
        val listen = ib.optString("listen")
        if (picked == null && (listen.isEmpty() || listen == "127.0.0.1")) {
            picked = ib
        }
    }
    val hi = picked ?: return null
    val port = hi.optInt("port", 0).takeIf { it in 1..65535 } ?: return null

    val settings = hi.optJSONObject("settings")
    val accounts: JSONArray? = settings?.optJSONArray("accounts")
    if (accounts == null || accounts.length() == 0) {
        return ActiveHttpInbound(username = "", port = port, password = "")
    }
    val first = accounts.optJSONObject(0)
    // Only the first account is read, and an empty user or pass is replaced separately by its
    // fallback.
    val u = first?.optString("user").orEmpty().ifEmpty { fallbackUser }
    val p = first?.optString("pass").orEmpty().ifEmpty { fallbackPass }
    return ActiveHttpInbound(username = u, port = port, password = p)
}
