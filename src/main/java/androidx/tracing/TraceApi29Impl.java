/*
 * Service helpers the shrinker merged under androidx.tracing's name: moving a service into the
 * foreground with a service type (API 29, and its API 34 twin), and starting a foreground service.
 */
package androidx.tracing;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.talvodor.talvodor.UpdateDownloadService;

public abstract class TraceApi29Impl {
    public static void startForeground(Service service, Notification notification, int type) {
        service.startForeground(UpdateDownloadService.NOTIFICATION_ID, notification, type);
    }

    public static void startForeground$1(Service service, Notification notification, int type) {
        startForeground(service, notification, type);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
