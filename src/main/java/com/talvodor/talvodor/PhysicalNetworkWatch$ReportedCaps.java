/*
 * Holds the VPN and internet flags reported for a network, and compares instances by the values of
 * both flags.
 */
package com.talvodor.talvodor;

public final class PhysicalNetworkWatch$ReportedCaps {
    public final boolean hasInternet;
    public final boolean isVpn;

    public PhysicalNetworkWatch$ReportedCaps(boolean isVpn, boolean hasInternet) {
        this.isVpn = isVpn;
        this.hasInternet = hasInternet;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PhysicalNetworkWatch$ReportedCaps)) {
            return false;
        }
        PhysicalNetworkWatch$ReportedCaps caps =
                (PhysicalNetworkWatch$ReportedCaps) other;
        if (this.isVpn != caps.isVpn) {
            return false;
        }
        return this.hasInternet == caps.hasInternet;
    }

    /**
     * Computes 31 times the isVpn hash plus the hasInternet hash. Equal instances therefore get
     * equal hashes, as equals requires.
     */
    public final int hashCode() {
        return Boolean.hashCode(this.hasInternet)
                + (Boolean.hashCode(this.isVpn) * 31);
    }

    public final String toString() {
        return "ReportedCaps(isVpn=" + this.isVpn
                + ", hasInternet=" + this.hasInternet + ")";
    }
}
