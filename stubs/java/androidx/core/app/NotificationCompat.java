/*
 * Stand-in for androidx.core's NotificationCompat.Builder, whose fields the shrunk code sets
 * directly (they are not public in the served AAR). build() turns them into the real
 * android.app.Notification they describe.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

/**
 * build() copies the public fields into a platform Notification.Builder and ORs the flags
 * collected by setFlag onto its result, so those flags are added to whatever the platform builder
 * sets.
 */
public final class NotificationCompat {
    public static class Builder {
        private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

        public final Context mContext;
        public final String mChannelId;
        public final Notification mNotification = new Notification();
        public CharSequence mContentTitle;
        public CharSequence mContentText;
        public PendingIntent mContentIntent;
        public int mProgressMax;
        public int mProgress;
        public boolean mProgressIndeterminate;
        public boolean mSilent;
        public boolean mShowWhen = true;
        public String mCategory;
        public final ArrayList<Notification.Action> mActions = new ArrayList<>();

        public Builder(Context context, String channelId) {
            mContext = context;
            mChannelId = channelId;
        }

        /** Cuts overly long texts, as the platform would refuse them. */
        public static CharSequence limitCharSequenceLength(CharSequence cs) {
            if (cs == null || cs.length() <= MAX_CHARSEQUENCE_LENGTH) return cs;
            return cs.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }

        public void setFlag(int mask, boolean value) {
            if (value) mNotification.flags |= mask;
            else mNotification.flags &= ~mask;
        }

        public Builder setSmallIcon(int icon) {
            mNotification.icon = icon;
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mContentTitle = limitCharSequenceLength(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mContentText = limitCharSequenceLength(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mContentIntent = intent;
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            setFlag(Notification.FLAG_AUTO_CANCEL, autoCancel);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            setFlag(Notification.FLAG_ONGOING_EVENT, ongoing);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            // The icon argument is dropped and the action is built with a null icon, unlike
            // androidx, whose action keeps the given icon.
            mActions.add(new Notification.Action.Builder(null, title, intent).build());
            return this;
        }

        public Notification build() {
            Notification.Builder b = new Notification.Builder(mContext, mChannelId)
                    .setSmallIcon(mNotification.icon)
                    .setContentTitle(mContentTitle)
                    .setContentText(mContentText)
                    .setContentIntent(mContentIntent)
                    .setShowWhen(mShowWhen)
                    .setCategory(mCategory);
            if (mProgressMax > 0 || mProgressIndeterminate) {
                b.setProgress(mProgressMax, mProgress, mProgressIndeterminate);
            }
            for (Notification.Action action : mActions) b.addAction(action);
            if (mSilent && Build.VERSION.SDK_INT >= 31) b.setSilent(true);
            Notification n = b.build();
            n.flags |= mNotification.flags;
            return n;
        }
    }
}
