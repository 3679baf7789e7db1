/*
 * Forwards a start-command stop to stopVpn with startId and stopSeq.
 */
package com.talvodor.talvodor

// Stops the VPN on behalf of the given start request
internal suspend fun stopVpnForStartCommand(service : KeqdisVpnService, startId : Int, stopSeq : Long) {
    service.stopVpn(startId, stopSeq)
}
