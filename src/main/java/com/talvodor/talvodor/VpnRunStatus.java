/*
 * Lists the four states the VPN tunnel can report, from stopped to error.
 */
package com.talvodor.talvodor;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Defines the runtime state of the VPN tunnel. */
public enum VpnRunStatus {
    /** The VPN tunnel is stopped. */
    STOPPED,
    /** The VPN tunnel is being started. */
    STARTING,
    /** The VPN tunnel is running. */
    RUNNING,
    /** The VPN tunnel stopped because of an error. */
    ERROR,
    ;

    /**
     * Holds every constant in declaration order, built once from values().
     */
    private static final EnumEntries<VpnRunStatus> $ENTRIES =
            EnumEntriesKt.enumEntries(values());
}
