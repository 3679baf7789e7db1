/*
 * Host stand-in for the kernel's socket owner lookup (ConnectivityManager.getConnectionOwnerUid,
 * which Robolectric answers with 0): a connection that really exists on this machine, found in
 * /proc/net, belongs to the app under test (its JVM and the cores it launched); any other has no
 * owner.
 */
package com.talvodor.host;

import android.net.ConnectivityManager;
import android.os.Process;
import android.system.OsConstants;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ShadowSocketOwners extends ShadowConnectivityManager {
    /** One 32-bit word of an address as /proc/net prints it (little-endian hex). */
    private static String word(byte[] a, int off) {
        return String.format("%02X%02X%02X%02X", a[off + 3] & 255, a[off + 2] & 255, a[off + 1] & 255, a[off] & 255);
    }

    /** The forms an address takes in /proc/net/tcp and tcp6 (an IPv4 one also as IPv4-mapped IPv6). */
    private static Set<String> forms(InetSocketAddress s) {
        byte[] a = s.getAddress().getAddress();
        String port = String.format(":%04X", s.getPort());
        if (a.length == 4) return Set.of(word(a, 0) + port, "0000000000000000FFFF0000" + word(a, 0) + port);
        return Set.of(word(a, 0) + word(a, 4) + word(a, 8) + word(a, 12) + port);
    }

    @Implementation
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        String proto = protocol == OsConstants.IPPROTO_UDP ? "udp" : "tcp";
        Set<String> localForms = forms(local);
        Set<String> remoteForms = forms(remote);
        for (String table : new String[] {proto, proto + "6"}) {
            List<String> lines;
            try {
                lines = Files.readAllLines(Paths.get("/proc/net/" + table));
            } catch (IOException e) {
                continue;
            }
            for (String line : lines.subList(1, lines.size())) {
                String[] f = line.trim().split("\\s+");
                if (localForms.contains(f[1]) && remoteForms.contains(f[2])) return Process.myUid();
            }
        }
        return Process.INVALID_UID;
    }
}
