/*
 * Loads the native library and exposes its calls as static methods. Most wrappers swallow any
 * Throwable, including link errors, returning a fallback of 0 or nothing. Core launches and
 * orphan kills share a read/write gate around the recorded pid set. Many starts can run at once,
 * but a kill waits for them all and blocks new ones until it finishes. That way every pid returned
 * by a finished start is visible to the kill.
 */
package com.talvodor.talvodor;

import androidx.work.Data$$ExternalSyntheticLambda0;

import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/* JNI surface into libkeqdroid_native.so. */
public final class NativeHelper {
    /* Launched core pids, guarded by a read/write gate: launches share the read lock,
     * kills take the write lock. */
    public static final CoreLaunches launches;

    static {
        // Loading in the static block means any first use of the class fails if the library is
        // missing, before any native method is reached.
        System.loadLibrary("talvodor_native");
        launches = new CoreLaunches(0);
    }

    private static final native boolean nativeAvoidEfficiencyCores();

    private static final native long nativeDialFailures();

    private static final native void nativeSetCoreLogLevel(int level);

    private static final native int nativeStartCore(String binaryPath, String configPath, String dataRoot, String tag, String logPrefix, int level, String label);

    private static final native long nativeTunReadyCount();

    public static final void avoidEfficiencyCores() {
        try {
            // The returned flag is discarded; a failure is ignored.
            nativeAvoidEfficiencyCores();
        } catch (Throwable th) {
        }
    }

    public static final long dialFailures() {
        try {
            return nativeDialFailures();
        } catch (Throwable th) {
            // Any failure, including a missing native symbol, reads as 0 failures.
            return 0L;
        }
    }

    public static final int killOrphans() {
        Data$$ExternalSyntheticLambda0 kill = new Data$$ExternalSyntheticLambda0(21);
        CoreLaunches coreLaunches = launches;
        ReentrantReadWriteLock gate = (ReentrantReadWriteLock) coreLaunches.gate;
        ReentrantReadWriteLock.ReadLock readLock = gate.readLock();
        // Release any read holds of this thread before taking the write lock
        int readHoldCount = gate.getWriteHoldCount() == 0 ? gate.getReadHoldCount() : 0;
        for (int i = 0; i < readHoldCount; i++) {
            readLock.unlock();
        }
        ReentrantReadWriteLock.WriteLock writeLock = gate.writeLock();
        writeLock.lock();
        Object killed;
        try {
            Set pids = (Set) coreLaunches.pids;
            // The kill function sees the pid set while the write lock excludes every startCore, so
            // no pid can be added mid-kill; its Number result is the returned count.
            killed = kill.invoke(pids);
        } finally {
            // Read holds are restored while the write lock is still held, which the lock permits
            // as a downgrade, before the write lock is released.
            for (int i = 0; i < readHoldCount; i++) {
                readLock.lock();
            }
            writeLock.unlock();
        }
        return ((Number) killed).intValue();
    }

    public static final void setCoreLogLevel(int level) {
        try {
            nativeSetCoreLogLevel(level);
        } catch (Throwable th) {
        }
    }

    public static final int startCore(String binaryPath, String configPath, String dataRoot, String tag, String logPrefix, int level, String label) {
        configPath.getClass();
        logPrefix.getClass();
        CoreLaunches coreLaunches = launches;
        ReentrantReadWriteLock.ReadLock readLock = ((ReentrantReadWriteLock) coreLaunches.gate).readLock();
        // The shared read lock lets launches run concurrently but waits while killOrphans holds
        // the write lock.
        readLock.lock();
        int pid;
        try {
            pid = nativeStartCore(binaryPath, configPath, dataRoot, tag, logPrefix, level, label);
            // Only positive results are recorded as pids; zero or negative returns are passed back
            // without being tracked.
            if (pid > 0) {
                ((Set) coreLaunches.pids).add(pid);
            }
        } finally {
            readLock.unlock();
        }
        return pid;
    }

    public static final long tunReadyCount() {
        try {
            return nativeTunReadyCount();
        } catch (Throwable th) {
            return 0L;
        }
    }
}
