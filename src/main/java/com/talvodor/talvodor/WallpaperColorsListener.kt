/*
 * Tells the activity that the system theme changed when wallpaper colors change, ignoring updates
 * that lack the system flag.
 */
package com.talvodor.talvodor

import android.app.WallpaperColors
import android.app.WallpaperManager

class WallpaperColorsListener(
  private val activity: MainActivity
) : WallpaperManager.OnColorsChangedListener {

  override fun onColorsChanged(colors: WallpaperColors?, which: Int) {
    if (which and WallpaperManager.FLAG_SYSTEM == 0) return
    activity.notifySystemThemeChanged()
  }
}
