/*
 * Compares each heap reading against a doubling threshold and the previous reading, returning zero
 * to two alarm messages.
 */
package com.talvodor.talvodor;

import java.util.ArrayList;

/* Tracks heap size between calls and reports crossed thresholds and large growth. */
public final class MemoryWatch {
    public long last;
    public long threshold;

    public MemoryWatch() {
        this.last = -9223372036854775807L;
        this.threshold = -9223372036854775807L;
    }

    public ArrayList alarms(long heap) {
        ArrayList arrayList = new ArrayList(2);
        // Example: threshold 512 MiB and heap 1.2 GiB doubles to 1 GiB, then 2 GiB, and reports
        // "now above 1 GiB", the last threshold crossed.
        if (heap >= this.threshold) {
            do {
                // A threshold of zero or below would never pass the heap, so it restarts at 1.
                this.threshold = Math.max(this.threshold * 2, 1);
            } while (heap >= this.threshold);
            arrayList.add("now above ".concat(VpnServiceRulesKt.megabytes(this.threshold / 2)));
        }
        long previous = this.last;
        // A non-positive previous reading skips the growth check; with last at 300 MiB and heap at
        // 600 MiB, growth of 300 MiB is reported.
        if (previous > 0) {
            long growth = heap - previous;
            // 256 MiB
            if (growth >= 268435456) {
                arrayList.add("grew by " + VpnServiceRulesKt.megabytes(growth) + " since last time");
            }
        }
        this.last = heap;
        return arrayList;
    }

    public MemoryWatch(long last, long threshold) {
        this.last = last;
        this.threshold = threshold;
    }

    public MemoryWatch(int unused) {}
}
