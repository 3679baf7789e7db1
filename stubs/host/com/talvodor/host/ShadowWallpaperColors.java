/*
 * Host stand-in for the system's wallpaper colours: WallpaperManager answers the colours the host
 * set, and tells the registered listeners when the host changes them.
 */
package com.talvodor.host;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
// Not a ShadowWallpaperManager subclass: Robolectric would then read that shadow's methods, whose
// API 36 types (WallpaperDescription) SDK 35 lacks, and WallpaperManager could not load.
public class ShadowWallpaperColors {
    private static volatile WallpaperColors colors;
    private static final Map<WallpaperManager.OnColorsChangedListener, Handler> listeners = new ConcurrentHashMap<>();

    /** Sets the system wallpaper's colours and tells every listener. */
    public static void setColors(WallpaperColors newColors) {
        colors = newColors;
        listeners.forEach((l, h) -> h.post(() -> l.onColorsChanged(newColors, WallpaperManager.FLAG_SYSTEM)));
    }

    @Implementation
    protected WallpaperColors getWallpaperColors(int which) {
        return colors;
    }

    @Implementation
    protected void addOnColorsChangedListener(WallpaperManager.OnColorsChangedListener listener, Handler handler) {
        listeners.put(listener, handler != null ? handler : new Handler(Looper.getMainLooper()));
    }

    @Implementation
    protected void removeOnColorsChangedListener(WallpaperManager.OnColorsChangedListener listener) {
        listeners.remove(listener);
    }
}
