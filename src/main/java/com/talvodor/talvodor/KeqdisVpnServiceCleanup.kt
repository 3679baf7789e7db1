/*
 * Waits for a child process to end during shutdown, escalating to a kill if it lingers, by
 * wrapping the /proc polling in a timeout.
 */
package com.talvodor.talvodor

import android.os.Process
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import java.io.File

// Polls /proc until the process with the given pid has gone away
internal suspend fun waitForProcessExit(pid : Int) {
    while (File("/proc/$pid").exists()) {
        // delay suspends, so withTimeout can cancel this loop after about thirty checks.
        delay(100)
    }
}

// Gives the process three seconds to exit on its own, otherwise kills it
internal suspend fun awaitProcessExitOrKill(pid : Int) {
    try {
        withTimeout(3000) {
            waitForProcessExit(pid)
        }
    } catch (_ : Exception) {
        // Kill errors are ignored.
        try { Process.killProcess(pid) } catch (_ : Exception) {}
    }
}
