/*
 * Stand-in for the file_picker plugin's MethodResultWrapper: wraps a channel result and hands every
 * reply to the main looper, so a reply sent from a worker thread reaches Flutter on the UI thread.
 */
package com.mr.flutter.plugin.filepicker;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

public class MethodResultWrapper implements MethodChannel.Result {
    private final MethodChannel.Result methodResult;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MethodResultWrapper(MethodChannel.Result result) {
        methodResult = result;
    }

    @Override
    public void success(Object result) {
        handler.post(() -> methodResult.success(result));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        handler.post(() -> methodResult.error(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
        handler.post(methodResult::notImplemented);
    }
}
