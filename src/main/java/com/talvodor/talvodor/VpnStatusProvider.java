/*
 * Registers a content provider that returns empty results for every query and change. Its onCreate
 * points NativeLog at a log file in app storage.
 */
package com.talvodor.talvodor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/** Answers no queries; its creation sets up the native log file early in the process. */
public final class VpnStatusProvider extends ContentProvider {
    public static final Uri STATUS_URI = Uri.parse("content://com.talvodor.talvodor.vpnstatus/status");

    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // getClass throws a NullPointerException for a null uri. Every method here does this
        // before returning null or 0.
        uri.getClass();
        return null;
    }

    public final String getType(Uri uri) {
        uri.getClass();
        return null;
    }

    public final Uri insert(Uri uri, ContentValues values) {
        uri.getClass();
        return null;
    }

    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        uri.getClass();
        return 0;
    }

    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        uri.getClass();
        return 0;
    }

    public final boolean onCreate() {
        Context context = getContext();
        // An existing NativeLog.file is kept, and no file is set without a context. Either way,
        // returning true reports the provider as loaded.
        if (context != null && NativeLog.file == null) {
            NativeLog.file = new File(context.getFilesDir(), "native.log");
        }
        return true;
    }
}
