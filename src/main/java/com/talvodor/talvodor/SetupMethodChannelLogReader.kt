/*
 * Reads the native log, with the rotated ".1" backup first and then the current file, returning at
 * most the last 524,288 characters, or an empty string on any failure.
 */
package com.talvodor.talvodor

import java.io.File
import kotlin.text.Charsets

internal fun readNativeLog(): String {
    val f = NativeLog.file ?: return ""
    return try {
        val backup = File("${f.path}.1")
        val backupText = if (backup.exists()) backup.readText(Charsets.UTF_8) else ""
        val text = backupText + if (f.exists()) f.readText(Charsets.UTF_8) else ""
        if (text.length > 512 * 1024) text.substring(text.length - 512 * 1024) else text
    } catch (_: Throwable) {
        ""
    }
}
