/*
 * Runs a foreground service whose only work is a progress notification built from the static
 * percent and title. onStartCommand promotes the service to the foreground, stores itself in
 * running, and stops again when wanted is false. onDestroy clears running only when running points
 * to the same instance.
 */
package com.talvodor.talvodor;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.datastore.core.Api26Impl;
import androidx.tracing.TraceApi29Impl;

/**
 * Keeps the app process in the foreground while an in-app update downloads. This service does
 * nothing but hold a progress notification; the download itself runs elsewhere in the app process.
 * [running] is the in-process handle used to refresh the progress text.
 */
public final class UpdateDownloadService extends Service {
    /**
     * Used on the startForeground path below API 29, and by progress updates.
     */
    public static final int NOTIFICATION_ID = 4101;
    private static final String TAG = "KEQDIS";

    /** True while a download wants the foreground notification. */
    public static boolean wanted;

    /** Progress percent shown in the notification, -1 when unknown. */
    public static int percent = -1;

    /** Name of what is being updated, shown in the notification. */
    public static String title = "";

    /** The running service instance in this process, null when none. */
    public static UpdateDownloadService running;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // percent and title are read once, when this start request runs.
            Notification notification = Api26Impl.progress(percent, this, title);
            int sdk = Build.VERSION.SDK_INT;
            // Foreground service type data sync from API 29 on.
            int type = sdk >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0;
            if (sdk >= 34) {
                TraceApi29Impl.startForeground$1(this, notification, type);
            } else if (sdk >= 29) {
                TraceApi29Impl.startForeground(this, notification, type);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            String message = "update download could not run in the foreground: " + e;
            Log.e(TAG, message, null);
            NativeLog.INSTANCE.append("ERROR", TAG, message, null);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // running is set only after the foreground start succeeded.
        running = this;
        // No download wants the foreground: drop the notification and stop right away.
        if (!wanted) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /** Ends the service cleanly when the system's foreground time limit runs out. */
    @Override
    public final void onTimeout(int startId, int fgsType) {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public final void onDestroy() {
        // The identity check keeps a newer instance's handle intact when an older instance is
        // destroyed.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }
}
