package com.talvodor.talvodor

/**
 * A candidate network considered as a possible underlying network,
 * together with the properties used to judge and rank it.
 */
internal data class UnderlyingCandidate(
    val network: Any?,
    val isVpn: Boolean,
    val hasInternet: Boolean,
    val hasDefaultRoute: Boolean,
    val hasAddress: Boolean,
    val transportRank: Int,
    val isValidated: Boolean,
)
