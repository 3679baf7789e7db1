/*
 * Wraps the platform network-request builder and process-name calls behind static helpers.
 * createNetworkRequestCompat builds a request from wanted capability and transport lists. It adds
 * each capability, strips any default capability the caller did not ask for, then adds transports
 * and wraps the result. The remaining helpers query a built request or the current process name,
 * and fail fast on null.
 */
package androidx.work.impl.utils;

import android.app.Application;
import android.net.NetworkRequest;
import android.util.Log;

import androidx.work.Logger$LogcatLogger;

import java.util.Objects;

import kotlin.collections.ArraysKt;

public abstract class Api28Impl {
    public static NetworkRequestCompat createNetworkRequestCompat$work_runtime_release(
            int[] capabilities, int[] transportTypes) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // A capability the builder rejects is skipped with a warning rather than aborting the
        // whole request, so one bad value still yields a usable request.
        for (int i : capabilities) {
            try {
                builder.addCapability(i);
            } catch (IllegalArgumentException e) {
                if (Logger$LogcatLogger.get().mLoggingLevel <= Log.WARN) {
                    Log.w(NetworkRequestCompat.TAG, "Ignoring adding capability '" + i + "'", e);
                }
            }
        }
        // Reads the first three default capabilities; any of them absent from the caller's list is
        // removed so the request asks only for what was passed in.
        for (int i = 0; i < 3; i++) {
            int capability = EnqueueUtilsKt.defaultCapabilities[i];
            if (!ArraysKt.contains(capabilities, capability)) {
                try {
                    builder.removeCapability(capability);
                } catch (IllegalArgumentException e) {
                    if (Logger$LogcatLogger.get().mLoggingLevel <= Log.WARN) {
                        Log.w(NetworkRequestCompat.TAG, "Ignoring removing default capability '" + capability + "'", e);
                    }
                }
            }
        }
        // Transport types have no try block, so an invalid one propagates its exception to the
        // caller instead of being skipped.
        for (int transportType : transportTypes) {
            builder.addTransportType(transportType);
        }
        NetworkRequest build = builder.build();
        Objects.requireNonNull(build);
        return new NetworkRequestCompat(build);
    }

    public static String getProcessName() {
        String processName = Application.getProcessName();
        // getClass() is a null check: a null process name throws NullPointerException here rather
        // than reaching callers.
        processName.getClass();
        return processName;
    }

    public static boolean hasCapability$work_runtime_release(NetworkRequest networkRequest, int i) {
        networkRequest.getClass();
        return networkRequest.hasCapability(i);
    }

    public static boolean hasTransport$work_runtime_release(NetworkRequest networkRequest, int i) {
        networkRequest.getClass();
        return networkRequest.hasTransport(i);
    }
}
