/*
 * Builds a batch URL test from loosely typed Flutter items. It validates each item, adapts configs
 * when the core is mihomo, and hands the batch to EphemeralXrayPing.urlTestBatch. Any failure is
 * reduced to a logged empty list.
 */
package com.talvodor.talvodor

import android.util.Log

internal suspend fun MainActivity.xrayUrlTestBatchPayload(
    core: String,
    socksPort: Int,
    rawItems: List<Map<String, Any?>>,
    testUrl: String,
    timeoutMs: Int,
    keepAlive: Boolean,
): List<EphemeralXrayPing.BatchResult> {
    return try {
        // Physical DNS servers are collected once per batch and only for mihomo. Other cores keep
        // their configs unchanged.
        val physicalDns =
            if (core == "mihomo") KeqdisVpnService.collectPhysicalDnsServers(this)
            else emptyList()
        // Items whose id or xrayConfig is not a String, or whose config is blank, are dropped
        // silently. For example, three items with one blank config yield a batch of two, so
        // results can be fewer than inputs.
        val batch = rawItems.mapNotNull { item ->
            val id = item["id"] as? String ?: return@mapNotNull null
            val xrayConfig = item["xrayConfig"] as? String ?: return@mapNotNull null
            if (xrayConfig.isBlank()) return@mapNotNull null
            EphemeralXrayPing.BatchItem(
                id,
                if (core == "mihomo")
                    mihomoConfigWithPhysicalDns(xrayConfig, physicalDns)
                else
                    xrayConfig,
            )
        }
        EphemeralXrayPing.urlTestBatch(
            nativeLibDir = applicationInfo.nativeLibraryDir,
            internalRoot = filesDir,
            filesPathForCd = filesDir.absolutePath,
            socksPort = socksPort,
            items = batch,
            testUrl = testUrl,
            timeoutMs = timeoutMs,
            keepAlive = keepAlive,
            coreMode = core,
        )
    } catch (t: Throwable) {
        // Errors go to both the Android log and NativeLog, and the caller gets an empty list.
        val message = "xrayUrlTestBatch failed: ${t.message}"
        Log.e("KEQDIS", message, null)
        NativeLog.append("ERROR", "KEQDIS", message, null)
        emptyList()
    }
}
