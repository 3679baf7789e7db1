/*
 * Static helpers for notifications, instant-app detection, file moves, camera callbacks, receivers
 * and remote input. Only isInstantApp keeps state: it caches its answer in two static fields under
 * the class lock. progress builds notifications on the channel "talvodor_update_download". On API
 * 26 and later, that channel must be created with channel before such a notification is posted.
 */
package androidx.datastore.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.talvodor.talvodor.MainActivity;
import androidx.core.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import kotlin.ranges.RangesKt;

import kotlinx.atomicfu.AtomicRef;

public abstract class Api26Impl {
   /**
    * The application context that cachedInstantApp was computed for. The two fields are valid only
    * as a pair and are written only inside isInstantApp.
    */
   public static Context appContext;
   public static Boolean cachedInstantApp;

   /**
    * Does nothing below API 26, because channels do not exist there. Badges are turned off for the
    * channel.
    */
   public static void channel(Context context, String id, String name, int importance) {
      if(Build.VERSION.SDK_INT >= 26) {
         NotificationManager notificationManager = manager(context);
         NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
         notificationChannel.setShowBadge(false);
         notificationManager.createNotificationChannel(notificationChannel);
      }

   }

   public static synchronized boolean isInstantApp(Context context) {
      Context applicationContext = context.getApplicationContext();
      // Reuse the cached answer as long as the application context is unchanged
      if(appContext != null && cachedInstantApp != null && appContext == applicationContext) {
         return cachedInstantApp;
      } else {
         // Cleared first so that a stale answer is never paired with a new context while the
         // lookup runs.
         cachedInstantApp = null;
         if(Build.VERSION.SDK_INT >= 26) {
            cachedInstantApp = applicationContext.getPackageManager().isInstantApp();
         } else {
            // Before API 26 an instant app is detected by the presence of the instant apps runtime class
            try {
               context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
               cachedInstantApp = true;
            } catch (ClassNotFoundException e) {
               cachedInstantApp = false;
            }
         }

         // The context is compared by identity, so a call with a different application context
         // triggers a fresh lookup.
         appContext = applicationContext;
         return cachedInstantApp;
      }
   }

   public static NotificationManager manager(Context context) {
      return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
   }

   /**
    * Returns false instead of throwing when the move fails. An existing target is overwritten.
    * java.nio.file is available only from API 26.
    */
   public static boolean move(File source, File target) {
      try {
         Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
         return false;
      }

      return true;
   }

   public static final void onCaptureQueueEmpty(CameraCaptureSession session, AtomicRef<List<CameraCaptureSession.StateCallback>> callbacks) {
      // The list is read once through getValue, and callbacks are invoked in list order on the
      // caller's thread.
      for(CameraCaptureSession.StateCallback callback : callbacks.getValue()) {
         callback.onCaptureQueueEmpty(session);
      }

   }

   public static Notification progress(int progress, Context context, String text) {
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "talvodor_update_download");
      builder.mNotification.icon = R.drawable.ic_notification;
      builder.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(text);
      // A negative progress leaves the content text unset. For example, -1 gives no text, a bar
      // value of 0 and an indeterminate bar. A value of 150 shows the text "150%" while the bar is
      // clamped to 100.
      if(progress >= 0) {
         builder.mContentText = NotificationCompat.Builder.limitCharSequenceLength(progress + "%");
      }

      builder.mProgressMax = 100;
      builder.mProgress = RangesKt.coerceIn(progress, 0, 100);
      // A negative progress shows an indeterminate bar
      builder.mProgressIndeterminate = progress < 0;
      builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
      builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
      builder.mSilent = true;
      builder.mShowWhen = false;
      builder.mCategory = Notification.CATEGORY_PROGRESS;
      // Request code 40 identifies this PendingIntent. Repeated calls therefore reuse and update
      // the same intent rather than creating new ones.
      Intent intent = new Intent(context, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      builder.mContentIntent = PendingIntent.getActivity(context, 40, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      return builder.build();
   }

   public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, Handler handler, int flags) {
      // Uses the overload with flags, which exists from API 26. No broadcast permission is passed,
      // and the handler decides the thread on which onReceive runs.
      return context.registerReceiver(receiver, filter, null, handler, flags);
   }

   public static void setAllowDataType(RemoteInput.Builder builder, String mimeType) {
      // Enables input of the given MIME type on the builder.
      builder.setAllowDataType(mimeType, true);
   }
}
