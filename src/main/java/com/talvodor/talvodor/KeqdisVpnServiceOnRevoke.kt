/*
 * Sends a revoke to stopVpn with a null start id and an unchanged stopSeq.
 */
package com.talvodor.talvodor

// Stops the VPN after the system revoked it; there is no start request to finish
internal suspend fun stopVpnOnRevoke(service : KeqdisVpnService, stopSeq : Long) {
    service.stopVpn(null, stopSeq)
}
