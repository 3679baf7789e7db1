/*
 * Mirrors log lines to logcat and to a file chosen at runtime; e and i write to both, while append
 * writes only to the file and does nothing until file is set.
 */
package com.talvodor.talvodor

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Пишет события в logcat и дописывает их в [file]; при размере больше
 * 256 КБ файл переименовывается в «.1» и начинается заново. */
internal object NativeLog {
    /**
     * Volatile so a file assigned on one thread is seen by loggers on other threads.
     */
    @JvmField
    @Volatile
    var file: File? = null

    @Synchronized
    fun append(level: String, tag: String, message: String, throwable: Throwable? = null) {
        val target = file ?: return
        try {
            // Rotation is checked before writing, so the file can pass the limit by one entry, and
            // the old ".1" copy is deleted, keeping a single backup.
            if (target.length() > 256 * 1024) {
                val rotated = File(target.path + ".1")
                rotated.delete()
                target.renameTo(rotated)
            }
            val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(Date())
            val stack = if (throwable != null) "\n" + Log.getStackTraceString(throwable).trimEnd() else ""
            // Any failure in this block is caught, so a logging error never reaches the caller.
            target.appendText("$now [$level] $tag: $message$stack\n")
        } catch (_: Throwable) {
        }
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
        append("ERROR", tag, message, throwable)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
        append("INFO", tag, message)
    }
}
