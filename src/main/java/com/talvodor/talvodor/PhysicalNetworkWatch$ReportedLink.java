/*
 * Holds the default-route and address flags reported for a network, along with its DNS server
 * strings. Instances are equal only when all three values match.
 */
package com.talvodor.talvodor;

import java.util.ArrayList;

public final class PhysicalNetworkWatch$ReportedLink {
    public final ArrayList dnsServers;
    public final boolean hasAddress;
    public final boolean hasDefaultRoute;

    /**
     * The list is stored by reference, so later changes to it alter this instance's equals and
     * hashCode.
     */
    public PhysicalNetworkWatch$ReportedLink(boolean hasDefaultRoute, boolean hasAddress, ArrayList dnsServers) {
        this.hasDefaultRoute = hasDefaultRoute;
        this.hasAddress = hasAddress;
        this.dnsServers = dnsServers;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PhysicalNetworkWatch$ReportedLink)) {
            return false;
        }
        PhysicalNetworkWatch$ReportedLink link =
                (PhysicalNetworkWatch$ReportedLink) other;
        if (this.hasDefaultRoute != link.hasDefaultRoute) {
            return false;
        }
        if (this.hasAddress != link.hasAddress) {
            return false;
        }
        // List equality requires the same servers in the same order.
        return this.dnsServers.equals(link.dnsServers);
    }

    /**
     * The result is (hash(hasDefaultRoute) * 31 + hash(hasAddress)) * 31 plus the list hash,
     * which matches equals.
     */
    public final int hashCode() {
        return this.dnsServers.hashCode()
                + ((Boolean.hashCode(this.hasDefaultRoute) * 31
                        + Boolean.hashCode(this.hasAddress)) * 31);
    }

    public final String toString() {
        return "ReportedLink(hasDefaultRoute=" + this.hasDefaultRoute
                + ", hasAddress=" + this.hasAddress
                + ", dnsServers=" + this.dnsServers + ")";
    }
}
