/*
 * Flutter host activity whose companion builds a new-task MAIN intent aimed at this package's
 * LaunchAction class, with the action extra connect_from_notification.
 */
package com.talvodor.talvodor

import android.content.Context
import android.content.Intent

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity() {
  companion object {
    fun launchActionIntent(context: Context): Intent {
      return Intent(Intent.ACTION_MAIN)
        .setClassName(context.packageName, "com.talvodor.talvodor.LaunchAction")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra("action", "connect_from_notification")
    }
  }
}
