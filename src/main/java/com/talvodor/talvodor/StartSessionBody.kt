/*
 * Hands one start request's parameters to startVpnWithXray, run inside startGuarded with that
 * request's startId and seq.
 */
package com.talvodor.talvodor

import java.util.ArrayList

/**
 * Session start body. Runs [startVpnWithXray] for this start request under
 * [startGuarded].
 */
internal suspend fun KeqdisVpnService.startSessionBody(
    startId: Int, seq: Long, configPath: String, socksPort: Int,
    excludePkgs: ArrayList<String>, includePkgs: ArrayList<String>,
    coreEngine: String, coreKind: String, tunnelMode: String, logNote: String
) = startGuarded(startId, seq) {
    // Executed as the block given to startGuarded.
    startVpnWithXray(
        startId, seq, configPath, socksPort,
        excludePkgs, includePkgs,
        coreKind, tunnelMode, logNote
    )
}
