/*
 * Helpers for launch intents and random tokens: deepLinkFrom returns the data URI string only for
 * a fresh ACTION_VIEW launch, and randomToken builds alphanumeric strings.
 */
package com.talvodor.talvodor

import android.content.Intent
import java.security.SecureRandom

internal val LAUNCH_ACTIONS = setOf(
    "connect_from_notification",
    "disconnect_from_shortcut"
)

internal fun deepLinkFrom(intent: Intent?): String? {
    if (intent == null) return null
    // A launch from the recents list carries the old intent again, so its link is dropped rather
    // than handled twice.
    if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return null
    if (intent.action != Intent.ACTION_VIEW) return null
    return intent.data?.toString()
}

/**
 * Случайная строка заданной длины из алфавита [a-zA-Z0-9] на SecureRandom.
 */
internal fun randomToken(length: Int): String {
    val chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    val random = SecureRandom()
    return StringBuilder(length).apply {
        repeat(length) {
            // Each character is drawn separately from the 62-character alphabet; a length of zero
            // yields an empty string.
            append(chars[random.nextInt(chars.length)])
        }
    }.toString()
}
