/*
 * Service helpers the shrinker merged under androidx.tracing's name: moving a service into the
 * foreground with a service type (API 29, and its API 34 twin), and starting a foreground service.
 */
package androidx.tracing;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

public abstract class TraceApi29Impl {
    /** The update download's notification, the id its progress updates post to. */
    private static final int NOTIFICATION_ID = 4101;

    public static void startForeground(Service service, Notification notification, int type) {
        service.startForeground(NOTIFICATION_ID, notification, type);
    }

    public static void startForeground$1(Service service, Notification notification, int type) {
        startForeground(service, notification, type);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
