/*
 * Prepares Mihomo and Xray configs before a core starts. It edits JSON configs to hand over the
 * TUN descriptor, raise quiet log levels and replace the `system` DNS token with physical servers,
 * and it reads the tunnel's IPv6 address. Edited JSON passes through yamlSafeJson so the text
 * still reads as YAML. DNS candidates go through usablePhysicalDnsServer, which uses
 * IP_LITERAL_CHARS to refuse hostnames before any address parsing. Every function is stateless and
 * returns new text, a pair or null.
 */
package com.talvodor.talvodor

import android.util.Log
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Allows only hex digits, colons and dots, so a value that can only be a hostname is refused
 * before InetAddress.getByName, which would otherwise try a DNS lookup.
 */
@JvmField
val IP_LITERAL_CHARS = Regex("^[0-9a-fA-F:.]+$")

/**
 * Mihomo REST port and secret from an endpoint given as `host:port`. Both the
 * port and the secret are required; a partial pair is treated as "no API".
 */
fun mihomoApiOf(endpoint: String, secret: String): Pair<Int, String>? {
    val port = endpoint.substringAfterLast(':', "").toIntOrNull() ?: 0
    return if (port > 0 && secret.isNotEmpty()) port to secret else null
}

/**
 * Last few non-blank lines of a core's captured log, prefixed with a newline so
 * they can be appended to an error message. Empty when there is nothing to show.
 */
fun logTail(lines: ArrayList<String>): String {
    // Blank lines are dropped before the last six are kept, then the joined text is cut to its
    // final 600 characters, so a long last line may start partway through.
    val joined = lines.filter { it.isNotBlank() }.takeLast(6).joinToString("\n").takeLast(600)
    return if (joined.isBlank()) "" else "\n$joined"
}

/**
 * Sets the TUN file descriptor and MTU in Mihomo's `tun` section of a JSON config.
 *
 * Returns `null` — and logs a reason — when the config carries no `tun`
 * section.
 */
fun mihomoConfigWithTunFd(mihomoConfig: String, fd: Int): String? {
    // Non-JSON text makes this constructor throw JSONException, so the caller gets the exception
    // rather than null.
    val output = JSONObject(mihomoConfig)
    val tun = output.optJSONObject("tun")
    if (tun != null) {
        tun.put("file-descriptor", fd)
        // The MTU is always overwritten, whatever value the config already set.
        tun.put("mtu", 1400)
        output.put("tun", tun)
        // The serialised text goes through yamlSafeJson so that any `\/` escapes become plain
        // slashes.
        return yamlSafeJson(output.toString())
    }
    Log.e("CoreConfigText", "mihomo config has no `tun` section — the core cannot take over the tunnel without it")
    return null
}

/**
 * Replaces the JSON escape `\/` with a plain `/` so the text can also be read
 * as YAML. Every other escape sequence is kept as it is.
 */
fun yamlSafeJson(documentText: String): String =
    if (!documentText.contains("\\/")) {
        // When the text holds no `\/`, it is returned as the same string without copying.
        documentText
    } else {
        buildString(documentText.length) {
            var index = 0
            while (index < documentText.length) {
                val character = documentText[index]
                // Each backslash also consumes the character after it, so an escaped backslash
                // followed by `/` stays as it was and is not misread as `\/`. A backslash at the
                // very end is copied alone.
                if (character == '\\' && index + 1 < documentText.length) {
                    val escaped = documentText[index + 1]
                    if (escaped == '/') {
                        append('/')
                    } else {
                        append(character)
                        append(escaped)
                    }
                    index += 2
                } else {
                    append(character)
                    index++
                }
            }
        }
    }

/**
 * Raises a Mihomo config's `log-level` to `info` when it is quieter. Both the
 * JSON form and a top-level YAML key are recognised.
 *
 * Returns the edited config and the index of the original level in
 * `debug, info, warning, error, silent`; `null` means the level was left alone.
 */
fun mihomoSessionLogLevel(configText: String): Pair<String, Int>? {
    val order = listOf("debug", "info", "warning", "error", "silent")
    // The JSON form is tried first. The YAML pattern matches only at the start of a line, so an
    // indented `log-level` under another key is ignored.
    val match = Regex("\"log-level\"\\s*:\\s*\"(\\w+)\"").find(configText)
        ?: Regex("(?m)^log-level:\\s*['\"]?(\\w+)").find(configText)
        ?: return null
    val group = match.groups[1] ?: return null
    val level = order.indexOf(group.value.lowercase())
    // indexOf gives -1 for an unknown word, which also returns here, so unknown levels stay as
    // they are. `warning` has index 2, which is above info's 1, so it is rewritten.
    if (level <= order.indexOf("info")) return null
    // Only the captured word is replaced, keeping the quotes and spacing, so `log-level: 'error'`
    // becomes `log-level: 'info'` and the pair carries 3.
    return configText.replaceRange(group.range, "info") to level
}

/**
 * Raises an Xray config's `log.loglevel` to `info` when it is quieter. A missing
 * or unknown level counts as `warning`.
 *
 * Returns the edited config and the index of the original level in
 * `debug, info, warning, error, none`; `null` means the level was left alone.
 */
fun xraySessionLogLevel(configJson: String): Pair<String, Int>? {
    val root = JSONObject(configJson)
    // A missing `log` object is created and attached to root, so the put below always has a place
    // to write `loglevel`.
    val log = root.optJSONObject("log") ?: JSONObject().also { root.put("log", it) }
    val current = log.optString("loglevel", "warning")
    val order = listOf("debug", "info", "warning", "error", "none")
    // An unknown name falls back to warning's index 2, so `verbose` is rewritten to info and
    // reported as 2.
    val level = order.indexOf(current.lowercase()).let { if (it < 0) order.indexOf("warning") else it }
    if (level <= order.indexOf("info")) return null
    log.put("loglevel", "info")
    // The result is org.json's compact serialisation, not the input's original layout.
    return root.toString() to level
}

/**
 * The first IPv6 address of the TUN interface, taken from Mihomo's
 * `tun.inet6-address` or from the Xray `tun` inbound's `settings.gateway`.
 * Returns the address without its CIDR suffix and the prefix length, which is
 * 128 when none is given; entries with a prefix outside 0–128 are skipped.
 */
@Throws(JSONException::class)
fun tunIpv6Of(configJson: String, isMihomo: Boolean): Pair<String, Int>? {
    val root = JSONObject(configJson)
    // For Xray, only the first inbound whose protocol is `tun` is read. If that inbound has no
    // gateway array, the result is null even when a later inbound has one.
    val addresses = if (isMihomo) {
        root.optJSONObject("tun")?.optJSONArray("inet6-address")
    } else {
        root.optJSONArray("inbounds")?.let { inbounds ->
            (0 until inbounds.length())
                .mapNotNull { inbounds.optJSONObject(it) }
                .firstOrNull { it.optString("protocol") == "tun" }
                ?.optJSONObject("settings")?.optJSONArray("gateway")
        }
    } ?: return null
    for (index in 0 until addresses.length()) {
        val cidr = addresses.optString(index)
        // Entries without a colon are taken as IPv4 and skipped.
        if (!cidr.contains(':')) continue
        val address = cidr.substringBefore('/')
        // `fd00::1/64` yields (fd00::1, 64). A non-numeric suffix such as `/x` gives null from
        // toIntOrNull, and the entry is skipped by the continue.
        val prefix = (if ('/' in cidr) {
            cidr.substring(cidr.indexOf('/') + 1).toIntOrNull()
        } else {
            128
        }) ?: continue
        if (prefix !in 0..128) continue
        return address to prefix
    }
    return null
}
// Replaces `system` in the DNS lists of a JSON Mihomo config with the given
// physical DNS servers. Entries in `nameserver`, `fallback` and
// `nameserver-policy` get a `#DIRECT` suffix; `proxy-server-nameserver` and
// `direct-nameserver` take the plain servers. Non-JSON input, or a config in
// which nothing was rewritten, is returned unchanged.
fun mihomoConfigWithPhysicalDns(configText: String, physicalDnsServers: List<String>): String {
    // This cheap prefix check passes over YAML configs before any JSON parse is tried. A failed
    // parse also returns the text unchanged.
    if (!configText.trimStart().startsWith("{")) return configText
    val root = runCatching { JSONObject(configText) }.getOrNull() ?: return configText
    val dns = root.optJSONObject("dns") ?: return configText
    // Servers are normalised and unusable ones dropped. Duplicates are then removed while
    // first-seen order is kept.
    val physical = physicalDnsServers.mapNotNull(::usablePhysicalDnsServer).toSet().toList()
    // A one-element array lets the nested function record a change. It stays false when no list
    // held `system`, or when every list kept it.
    val changed = BooleanArray(1)

    fun rewritten(list: JSONArray, rewriteHosts: Boolean): JSONArray {
        // Empty entries are dropped before processing.
        val values = (0 until list.length()).map { list.optString(it) }.filter { it.isNotEmpty() }
        val hasExplicit = values.any { it != "system" }
        val output = linkedSetOf<String>()
        values.forEach { value ->
            if (value == "system") {
                if (physical.isNotEmpty()) {
                    physical.forEach { server -> output += if (rewriteHosts) "$server#DIRECT" else server }
                    changed[0] = true
                } else if (hasExplicit) {
                    changed[0] = true
                } else {
                    // With no usable physical server a mixed list drops
                    // `system` and keeps its explicit servers; a system-only
                    // list keeps the original token.
                    output += value
                }
            } else {
                output += value
            }
        }
        return JSONArray(output.toList())
    }

    dns.optJSONArray("nameserver")?.let { dns.put("nameserver", rewritten(it, true)) }
    dns.optJSONArray("fallback")?.let { dns.put("fallback", rewritten(it, true)) }
    dns.optJSONArray("proxy-server-nameserver")?.let {
        dns.put("proxy-server-nameserver", rewritten(it, false))
    }
    dns.optJSONArray("direct-nameserver")?.let {
        dns.put("direct-nameserver", rewritten(it, false))
    }
    dns.optJSONObject("nameserver-policy")?.let { policy ->
        policy.keys().asSequence().toList().forEach { pattern ->
            policy.optJSONArray(pattern)?.let { policy.put(pattern, rewritten(it, true)) }
        }
    }
    return if (changed[0]) {
        root.put("dns", dns)
        yamlSafeJson(root.toString())
    } else {
        configText
    }
}

// Normalizes a DNS server to an IP literal, IPv6 in brackets. Hostnames, scoped
// addresses, unspecified, loopback, link-local and multicast addresses and the
// excluded ranges below give null.
fun usablePhysicalDnsServer(value: String?): String? {
    if (value == null) return null
    // Brackets are stripped, so a bracketed IPv6 literal and its bare form are treated alike.
    val clean = value.trim().removePrefix("[").removeSuffix("]")
    // The '%' check rejects scoped forms such as `fe80::1%wlan0`. Because only literal characters
    // reach getByName, the value is parsed rather than resolved.
    if (clean.isEmpty() || '%' in clean || !IP_LITERAL_CHARS.matches(clean) || clean == "0.0.0.0" || clean == "::") return null
    val address = runCatching { InetAddress.getByName(clean) }.getOrNull() ?: return null
    return when {
        address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress || address.isMulticastAddress -> null
        // IPv4 bytes are widened to 0–255 before comparison. Addresses in the listed ranges, and
        // every first byte from 224 up, give null. Otherwise the dotted form is rebuilt from the
        // bytes.
        address.address.size == 4 -> {
            val v = address.address.map { it.toInt() and 0xFF }
            when {
                v[0] == 0 || v[0] == 127 || v[0] >= 224 -> null
                v[0] == 169 && v[1] == 254 -> null
                v[0] == 172 && v[1] == 19 && v[2] == 0 && v[3] in 0..3 -> null
                v[0] == 198 && v[1] in 18..19 -> null
                else -> "${v[0]}.${v[1]}.${v[2]}.${v[3]}"
            }
        }
        address.address.size == 16 -> {
            val v = address.address.map { it.toInt() and 0xFF }
            when {
                // 2001:2::/48 and fc00::/18 are excluded.
                v[0] == 0x20 && v[1] == 0x01 && v[2] == 0x00 && v[3] == 0x02 && v[4] == 0x00 && v[5] == 0x00 -> null
                // The 0xC0 mask tests the top two bits of the third byte, which applies the /18
                // boundary.
                v[0] == 0xfc && v[1] == 0x00 && (v[2] and 0xC0) == 0x00 -> null
                else -> {
                    // IPv4-mapped addresses are checked as IPv4.
                    val zeroPrefix = (0..9).all { v[it] == 0 }
                    if (zeroPrefix && v[10] == 0xFF && v[11] == 0xFF) {
                        usablePhysicalDnsServer("${v[12]}.${v[13]}.${v[14]}.${v[15]}")
                    } else {
                        "[" + clean.lowercase() + "]"
                    }
                }
            }
        }
        else -> null
    }
}
