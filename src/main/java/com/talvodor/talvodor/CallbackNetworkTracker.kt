/*
 * Groups plain value types that describe network state: capability and link snapshots, a
 * pending-up record and a decision. The holder itself has no state or behaviour.
 */
package com.talvodor.talvodor

class CallbackNetworkTracker {
    data class CapsSnapshot(
        val isVpn: Boolean,
        val hasInternet: Boolean,
        val transportRank: Int,
        val isValidated: Boolean,
    )

    data class LinkSnapshot(
        val hasDefaultRoute: Boolean,
        val hasAddress: Boolean,
    )

    /**
     * Not a data class, but equals and hashCode still cover both fields, so two records with the
     * same elapsedMs and hadOtherLive are equal.
     */
    class PendingUp(
        val elapsedMs: Long,
        val hadOtherLive: Boolean,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PendingUp) return false
            if (hadOtherLive != other.hadOtherLive) return false
            return elapsedMs == other.elapsedMs
        }

        override fun hashCode(): Int = hadOtherLive.hashCode() * 31 + elapsedMs.hashCode()

        override fun toString(): String = "PendingUp(hadOtherLive=$hadOtherLive, elapsedMs=$elapsedMs)"
    }

    data class Decision(
        val bestUnderlying: Any?,
        val shouldHandover: Boolean,
    )
}
