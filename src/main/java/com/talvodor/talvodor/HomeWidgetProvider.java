/*
 * Routes widget lifecycle callbacks to HomeWidget. Resizes and updates re-render the affected ids.
 * Deletion clears each widget's in-memory state, cancels its pending handler work and removes its
 * saved preferences in a single batch.
 */
package com.talvodor.talvodor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

/* Manifest entry points for the home widget. */
public final class HomeWidgetProvider extends AppWidgetProvider {
    /**
     * Only the resized widget is re-rendered, wrapped as a one-element id array.
     */
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        context.getClass();
        appWidgetManager.getClass();
        newOptions.getClass();
        HomeWidget.INSTANCE.render(context, new int[]{appWidgetId});
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onDeleted(Context context, int[] appWidgetIds) {
        context.getClass();
        appWidgetIds.getClass();
        SharedPreferences.Editor editor = context.getSharedPreferences("keqdis_widget", Context.MODE_PRIVATE).edit();
        for (int i : appWidgetIds) {
            HomeWidget.settling.remove(i);
            HomeWidget.underPouring.remove(i);
            // The token removed here was used to post handler work for this widget; removing
            // callbacks by it cancels anything still queued.
            Object token = HomeWidget.tokens.remove(i);
            if (token != null) {
                HomeWidget.INSTANCE.getHandler().removeCallbacksAndMessages(token);
            }
            // Keys are per widget, so for id 7 the removed keys are "w7_look", "w7_prev" and
            // "w7_front".
            editor.remove("w" + i + "_look").remove("w" + i + "_prev").remove("w" + i + "_front");
        }
        // One editor collects removals for all ids and is applied once after the loop, so
        // preferences are written in a single asynchronous batch.
        editor.apply();
    }

    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        context.getClass();
        appWidgetManager.getClass();
        appWidgetIds.getClass();
        HomeWidget.INSTANCE.render(context, appWidgetIds);
    }
}
