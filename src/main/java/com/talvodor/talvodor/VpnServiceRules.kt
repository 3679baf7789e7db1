/*
 * Helper functions for a VPN service: they pick which physical network to use underneath, build a
 * stable tag for a network, format byte counts and speeds, and read numbers from status text.
 * Choosing the underlying network drops VPN candidates, then tries three tiers in turn: validated
 * internet, then any internet capability, then a default route with an address. Each tier keeps
 * the given default network if it is in that tier. The network tag hashes sorted addressing data,
 * and the IPv4 and IPv6 helpers can supply that data.
 */
package com.talvodor.talvodor

import android.net.Network
import android.os.Build
import java.security.MessageDigest
import java.util.Locale

// Within one tier, keeps the preferred network if present, otherwise picks the best candidate.
internal fun pickPhysicalUnderlyingPickTier(
    prefer: Network?,
    tier: List<UnderlyingCandidate>,
): Network? = if (tier.isNotEmpty()) {
    if (prefer != null && tier.any { it.network == prefer }) {
        prefer
    } else {
        // Because false sorts before true, a VPN candidate wins first, then the higher transport
        // rank (Ethernet, then Wi-Fi). On a tie, maxWithOrNull keeps the earliest element.
        tier.maxWithOrNull(compareBy<UnderlyingCandidate>({ it.isVpn }, { it.transportRank }))?.network as Network?
    }
} else {
    null
}
// Reads the numeric value of a "key: value ..." line.
internal fun statusField(
    blockLines: Sequence<String>,
    key: String,
): Long? = blockLines.firstOrNull { line ->
    line.startsWith("$key:")
}?.substringAfter(':')?.trim()?.substringBefore(' ')?.toLongOrNull()

/**
 * For example, 1572864 gives "1.5 MB/s", 1536 gives "1.5 KB/s" and 500 gives "500 B/s". Locale.US
 * keeps the decimal point as a dot.
 */
internal fun formatSpeed(bytesPerSecond: Long): String = when {
    bytesPerSecond >= 1048576L -> String.format(
        Locale.US,
        "%.1f MB/s",
        bytesPerSecond.toDouble() / 1048576.0,
    )
    bytesPerSecond >= 1024L -> String.format(
        Locale.US,
        "%.1f KB/s",
        bytesPerSecond.toDouble() / 1024.0,
    )
    else -> "$bytesPerSecond B/s"
}
/**
 * Integer division truncates, so 1572864 bytes gives "1 MB" and anything under 1048576 gives "0
 * MB".
 */
internal fun megabytes(bytes: Long): String = "${bytes / 1048576L} MB"
internal fun needsExplicitUnderlying(): Boolean {
    // Uppercasing with Locale.ROOT makes the match case-insensitive whatever the device locale is.
    val key = Build.MANUFACTURER.uppercase(Locale.ROOT)
    return key == "HUAWEI" || key == "HONOR"
}
// Builds a stable tag for a physical network: transport plus a short hash of its addressing.
internal fun physicalNetworkTagOf(
    transport: String,
    metered: Boolean,
    ifname: String,
    v4Subnets: ArrayList<String>,
    v4Gateways: ArrayList<String>,
    v4Dns: ArrayList<String>,
    v6Prefixes: ArrayList<String>,
): String? = if (transport.isEmpty()) {
    // An empty transport gives no tag, and every cell network shares the plain tag "cell" whatever
    // its addressing.
    null
} else if (transport == "cell") {
    "cell"
} else {
    val meteredBit = if (metered) 1 else 0
    // The lists are sorted first, so their order does not change the tag. DNS servers count only
    // when IPv4 data is present.
    val stableInput = if (!v4Subnets.isEmpty() || !v4Gateways.isEmpty()) {
        "$transport|m=$meteredBit|if=$ifname|sub=${v4Subnets.toSortedSet().joinToString(",")}" +
            "|gw=${v4Gateways.toSortedSet().joinToString(",")}" +
            "|dns=${v4Dns.toSortedSet().joinToString(",")}"
    } else if (!v6Prefixes.isEmpty()) {
        "$transport|m=$meteredBit|if=$ifname|v6=${v6Prefixes.toSortedSet().joinToString(",")}"
    } else {
        "$transport|m=$meteredBit|if=$ifname"
    }
    val bytes = stableInput.toByteArray(Charsets.UTF_8)
    // The first 5 digest bytes become 10 hex digits, so the tag looks like "wifi:" followed by 10
    // hex characters.
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    "$transport:${digest.take(5).joinToString("") { "%02x".format(it) }}"
}
internal fun ipv4SubnetOf(
    addr: ByteArray,
    prefix: Int,
): String? {
    if (addr.size != 4) {
        return null
    } else {
        val first = addr[0].toInt() and 255
        val second = addr[1].toInt() and 255
        // Loopback (127.x) and link-local (169.254.x) addresses give no subnet.
        return if (first == 127 || first == 169 && second == 254) {
            null
        } else {
            val p = prefix.coerceIn(0, 32)
            val ip = (first shl 24 or (second shl 16) or ((addr[2].toInt() and 255) shl 8)) or (addr[3].toInt() and 255)
            val mask = if (p == 0) {
                0
            } else {
                -1 shl (32 - p)
            }
            val net = ip and mask
            "${net ushr 24 and 255}.${net ushr 16 and 255}.${net ushr 8 and 255}.${net and 255}/$p"
        }
    }
}
// Skips the unspecified, loopback and link-local addresses.
internal fun ipv6Prefix64Of(
    addr: ByteArray,
    prefix: Int,
): String? {
    if (addr.size != 16) {
        return null
    } else {
        // The loop returns at the first nonzero byte, so the all-zero address falls through to
        // null.
        for (b in addr) {
            if (b != 0.toByte()) {
                val first = addr[0].toInt() and 255
                val second = addr[1].toInt() and 255
                if (!addr.take(15).all { it == 0.toByte() } || addr[15].toInt() and 255 != 1) {
                    // This rejects fe80::/10: the first byte is 0xFE and the top two bits of the
                    // second byte are 10.
                    if (first == 254 && second and 192 == 128) {
                        return null
                    }
                    // The output is only the first 8 bytes as 16 hex digits with no colons, so the
                    // prefix is capped at 64.
                    val p = prefix.coerceIn(0, 64)
                    val net = ByteArray(8)
                    for (i in 0..7) {
                        val remaining = p - i * 8
                        net[i] = when {
                            remaining >= 8 -> addr[i]
                            remaining <= 0 -> 0
                            else -> (255 shl 8 - remaining and addr[i].toInt()).toByte()
                        }
                    }
                    val prefix64 = net.joinToString("") { "%02x".format(it) }
                    return "$prefix64/$p"
                }
            }
        }
        return null
    }
}
internal fun pickPhysicalUnderlying(
    defaultNetwork: Network?,
    candidates: List<UnderlyingCandidate>,
): Network? {
    val physical = candidates.filter { !it.isVpn }
    if (physical.isEmpty()) {
        return null
    } else {
        val validatedInternet = pickPhysicalUnderlyingPickTier(defaultNetwork, physical.filter { it.hasInternet && it.isValidated })
        if (validatedInternet != null) {
            return validatedInternet
        } else {
            val capInternet = pickPhysicalUnderlyingPickTier(defaultNetwork, physical.filter { it.hasInternet })
            if (capInternet != null) {
                return capInternet
            } else {
                // The last tier takes only non-internet networks that have a default route and an
                // address, and it gives null when none qualify.
                return pickPhysicalUnderlyingPickTier(defaultNetwork, physical.filter { !it.hasInternet && it.hasDefaultRoute && it.hasAddress })
            }
        }
    }
}
