/*
 * Writes the Xray config under filesDir, overwriting any earlier file, and returns its absolute
 * path; sendVpnSnapshot pushes a snapshot only while an event listener is attached.
 */
package com.talvodor.talvodor

import java.io.File
import kotlin.text.Charsets

internal fun MainActivity.writeXrayConfig(xrayConfig: String, configFileName: String): String {
    val file = File(filesDir, configFileName)
    file.writeText(xrayConfig, Charsets.UTF_8)
    return file.absolutePath
}

internal fun MainActivity.sendVpnSnapshot(status: String?, error: String?) {
    eventSink?.success(vpnSnapshot(status, error))
}
