/*
 * Forwards each app widget broadcast to ClockAppWidgetService as an explicit intent, so that all
 * drawing and per-widget state stay in that one service. Updates and deletions send one intent per
 * widget ID. Size changes also carry the four min/max width and height values, and disabling stops
 * the service.
 */
package com.dorvezo.lcdclock.app;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public final class ClockAppWidgetProvider extends AppWidgetProvider {

    /**
     * Copies the four size options out of the bundle into flat extras, which the service reads
     * with getIntExtra. An option missing from the bundle arrives as 0 from Bundle.getInt.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle newOptions) {
        Intent intent = new Intent(context, ClockAppWidgetService.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        intent.putExtra(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
        intent.putExtra(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH));
        intent.putExtra(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
        intent.putExtra(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
        context.getApplicationContext().startService(intent);
    }

    @Override
    public final void onDeleted(Context context, int[] ids) {
        // One intent per deleted ID lets the service release that widget's clock face and remove
        // its own preferences separately.
        for (int id : ids) {
            Intent intent = new Intent(context, ClockAppWidgetService.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            context.getApplicationContext().startService(intent);
        }
    }

    /**
     * Android calls this when the last widget of this provider is removed, so stopping the service
     * here also stops its clock ticking.
     */
    @Override
    public final void onDisabled(Context context) {
        Intent intent = new Intent(context, ClockAppWidgetService.class);
        context.getApplicationContext().stopService(intent);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Each update intent makes the service draw that widget, creating its clock face first
        // when it can size one.
        for (int id : ids) {
            Intent intent = new Intent(context, ClockAppWidgetService.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            context.getApplicationContext().startService(intent);
        }
    }
}
