/*
 * Plain stand-in for the TUN device: a Robolectric shadow of VpnService.Builder (whose String
 * overloads need Android-only address parsing, and whose establish() reaches no system service
 * here). It records what the app asks of the interface and hands back a real descriptor (of
 * /dev/null) whose number a core can be given; no packets are routed. As on Android, establish()
 * gives null while the app is not prepared, and revoking consent calls onRevoke on the service
 * whose interface is still up.
 */
package com.talvodor.host;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** What the last established interface was given: "address a/p", "route r/p", "dns d", "allow p", "disallow p". */
    public static volatile List<String> lastInterface = new ArrayList<>();

    /** The service whose interface was established last, and that interface. */
    private static VpnService holder;
    private static ParcelFileDescriptor established;

    @RealObject private VpnService.Builder realBuilder;
    private final List<String> requested = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        requested.add("address " + address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        requested.add("route " + address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        requested.add("dns " + address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        requested.add("allow " + packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        requested.add("disallow " + packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        // The system refuses while the app is not prepared (consent missing or withdrawn).
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        lastInterface = new ArrayList<>(requested);
        holder = ReflectionHelpers.getField(realBuilder, "this$0");
        established = ParcelFileDescriptor.open(
                new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        return established;
    }

    /**
     * Withdraws the app's VPN consent as the user does in the system settings: the service whose
     * interface is still up (not closed by the app) is revoked.
     */
    public static void revoke() {
        ShadowVpnService.setPrepareResult(new Intent("android.net.action.VPN_PERMISSION_DIALOG"));
        VpnService service = holder;
        holder = null;
        if (service == null) return;
        try {
            established.getFd();
        } catch (IllegalStateException closed) {
            return;
        }
        service.onRevoke();
    }
}
