/*
 * Writes the Xray config under filesDir, overwriting any earlier file, and returns its absolute
 * path; sendVpnSnapshot pushes a snapshot only while an event listener is attached.
 */
package com.talvodor.talvodor

import java.io.File
import kotlin.text.Charsets

private fun MainActivity.writeXrayConfig(xrayConfig: String, configFileName: String): String {
    val file = File(filesDir, configFileName)
    file.writeText(xrayConfig, Charsets.UTF_8)
    return file.absolutePath
}

private fun MainActivity.sendVpnSnapshot(xrayConfig: String, configFileName: String) {
    eventSink?.success(vpnSnapshot(xrayConfig, configFileName))
}
