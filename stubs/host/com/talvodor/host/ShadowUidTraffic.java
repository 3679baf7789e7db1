/*
 * Host stand-in for the kernel's per-uid traffic counters (TrafficStats.getUidRxBytes and
 * getUidTxBytes, which Robolectric answers with -1): the app's uid is answered with the bytes its
 * own child processes (the cores it launched) read and wrote through their descriptors, from
 * /proc/<pid>/io; for a running core that is its connections and its log lines. Each process
 * counts from when it is first seen here (so an interpreter's start-up reads stay out) and keeps
 * its count once it has exited. Other uids are unsupported (-1), as they are for an app.
 */
package com.talvodor.host;

import android.net.TrafficStats;
import android.os.Process;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class ShadowUidTraffic extends ShadowTrafficStats {
    /** Per child process: rchar and wchar when first seen, then as last read. */
    private static final Map<ProcessHandle, long[]> seen = new HashMap<>();

    /** Bytes the app's processes received (0) or sent (1) since each was first seen. */
    private static synchronized long total(int uid, int way) {
        if (uid != Process.myUid()) return TrafficStats.UNSUPPORTED;
        ProcessHandle.current().descendants().forEach(h -> {
            long[] io = new long[2];
            try {
                for (String line : Files.readAllLines(Paths.get("/proc/" + h.pid() + "/io"))) {
                    if (line.startsWith("rchar:")) io[0] = Long.parseLong(line.substring(6).trim());
                    if (line.startsWith("wchar:")) io[1] = Long.parseLong(line.substring(6).trim());
                }
            } catch (IOException gone) {
                return;
            }
            long[] counts = seen.computeIfAbsent(h, k -> new long[] {io[0], io[1], 0, 0});
            counts[2] = io[0];
            counts[3] = io[1];
        });
        long sum = 0;
        for (long[] counts : seen.values()) sum += counts[2 + way] - counts[way];
        return sum;
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return total(uid, 0);
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return total(uid, 1);
    }
}
