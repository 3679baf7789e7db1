/*
 * Keeps capability and link reports for each network and derives which physical networks are
 * usable. recomputeRoute adds a network to the routed set or removes it, based on its reports.
 * sync merges the internet and routed sets into current and counts each change. cachedPhysicalDns
 * gathers DNS servers from the same reports.
 */
package com.talvodor.talvodor;

import android.net.Network;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public final class PhysicalNetworkWatch {
    public boolean seenRealLink;
    public final LinkedHashSet internet = new LinkedHashSet<>();
    public final LinkedHashSet routed = new LinkedHashSet<>();
    public final LinkedHashSet current = new LinkedHashSet<>();
    public final LinkedHashMap capsByNet = new LinkedHashMap<>();
    public final LinkedHashMap linkByNet = new LinkedHashMap<>();
    public int changes;
    public int count = -1;

    /**
     * Skips networks reported as VPN and networks missing either report. Servers from
     * internet-capable networks are placed after servers from networks that only have a default
     * route and an address. Each server passes through usablePhysicalDnsServer, and null results
     * are dropped; a repeated server keeps its first position.
     */
    public final synchronized List cachedPhysicalDns() {
        LinkedHashSet target;
        LinkedHashSet internetDns = new LinkedHashSet();
        LinkedHashSet routedDns = new LinkedHashSet();
        LinkedHashSet networks = new LinkedHashSet();
        networks.addAll(this.internet);
        networks.addAll(this.routed);
        networks.addAll(this.linkByNet.keySet());
        Iterator it = networks.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            PhysicalNetworkWatch$ReportedCaps reportedCaps =
                    (PhysicalNetworkWatch$ReportedCaps) this.capsByNet.get(next);
            if (reportedCaps != null && !reportedCaps.isVpn) {
                PhysicalNetworkWatch$ReportedLink reportedLink =
                        (PhysicalNetworkWatch$ReportedLink) this.linkByNet.get(next);
                if (reportedLink != null) {
                    boolean routedLink = reportedLink.hasDefaultRoute && reportedLink.hasAddress;
                    if (reportedCaps.hasInternet || routedLink) {
                        if (reportedCaps.hasInternet) {
                            target = internetDns;
                        } else {
                            target = routedDns;
                        }
                        Iterator servers = reportedLink.dnsServers.iterator();
                        while (servers.hasNext()) {
                            String usablePhysicalDnsServer = CoreConfigTextKt.usablePhysicalDnsServer((String) servers.next());
                            if (usablePhysicalDnsServer != null) {
                                target.add(usablePhysicalDnsServer);
                            }
                        }
                    }
                }
            }
        }
        return CollectionsKt.toList(SetsKt.plus(routedDns, internetDns));
    }

    public final void recomputeRoute(Network network) {
        PhysicalNetworkWatch$ReportedCaps reportedCaps = (PhysicalNetworkWatch$ReportedCaps) this.capsByNet.get(network);
        PhysicalNetworkWatch$ReportedLink reportedLink = (PhysicalNetworkWatch$ReportedLink) this.linkByNet.get(network);
        // Only a non-VPN network with both a default route and an address counts as routed; a
        // missing report removes the network.
        if (reportedCaps != null && !reportedCaps.isVpn && reportedLink != null && reportedLink.hasDefaultRoute && reportedLink.hasAddress) {
            this.routed.add(network);
        } else {
            this.routed.remove(network);
        }
    }

    public final synchronized void reset() {
        this.internet.clear();
        this.routed.clear();
        this.current.clear();
        this.capsByNet.clear();
        this.linkByNet.clear();
        // changes is not cleared here, so it keeps counting across resets.
        this.seenRealLink = false;
        this.count = -1;
    }

    public final void sync() {
        LinkedHashSet merged = new LinkedHashSet(this.internet.size() + this.routed.size());
        merged.addAll(this.internet);
        merged.addAll(this.routed);
        // seenRealLink is set by the first non-empty result and stays set until reset. Before
        // that, an empty set is never published. After that, losing every network publishes an
        // empty current with count 0.
        if (!merged.isEmpty()) {
            this.seenRealLink = true;
        }
        // Example: current holds A and the merged set holds A and B, so current becomes both,
        // count becomes 2 and changes goes up by one. An equal set leaves everything unchanged.
        if (this.seenRealLink && !merged.equals(this.current)) {
            this.current.clear();
            this.current.addAll(merged);
            this.count = this.current.size();
            this.changes++;
        }
    }
}
