/*
 * Receives the widget tap broadcast and passes its pending result to HomeWidget.toggle.
 */
package com.talvodor.talvodor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* Tap on the widget: hands the toggle to HomeWidget, using goAsync so the broadcast
 * stays alive while it runs. */
public final class HomeWidgetToggleReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        context.getClass();
        intent.getClass();
        // onReceive never finishes the pending result itself; ending the broadcast is left to
        // toggle.
        HomeWidget.INSTANCE.toggle(context, goAsync());
    }
}
