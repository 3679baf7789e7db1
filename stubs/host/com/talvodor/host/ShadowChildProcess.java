/*
 * Host stand-in for the kernel's process signals: Robolectric's ShadowProcess only records kills,
 * so this shadow also delivers them for real to the JVM's own child processes (the cores the app
 * launched). Other pids are only recorded, as before.
 */
package com.talvodor.host;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@Implements(Process.class)
public class ShadowChildProcess extends ShadowProcess {
    private static void signal(int pid, boolean force) {
        ProcessHandle.current().descendants().filter(h -> h.pid() == pid).findFirst()
                .ifPresent(h -> {
                    if (force) h.destroyForcibly();
                    else h.destroy();
                });
    }

    @Implementation
    protected static void killProcess(int pid) {
        ShadowProcess.killProcess(pid);
        signal(pid, true);
    }

    /** SIGKILL (9) kills; any other signal is delivered as SIGTERM, the one the app sends. */
    @Implementation
    protected static void sendSignal(int pid, int signal) {
        signal(pid, signal == 9);
    }
}
