/*
 * Wraps a captured session sequence as a no-argument predicate that callers can poll.
 */
package com.talvodor.talvodor

// True once the service's current session sequence no longer equals `seq`.
class SessionSeqMismatch(
    private val service: KeqdisVpnService,
    private val seq: Long,
) : () -> Boolean {
    /**
     * Reads the service's counter on every call, so later changes are seen.
     */
    override fun invoke(): Boolean = service.sessionSeq.get() != seq
}
