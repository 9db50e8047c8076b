/*
 * Keeps one ClockFace per app widget ID, draws each into its widget through RemoteViews, and
 * drives them all from one shared ClockMechanism. Intents from ClockAppWidgetProvider arrive in
 * onStartCommand. A size change computes and stores a display width preference and rebuilds the
 * face. A deletion releases the face and removes that widget's preferences. Any other action
 * creates the face if possible and redraws it. Preference changes whose keys begin with a widget
 * ID are routed to that widget's face and background. Clock ticks reach every face, and a face
 * reports a changed bitmap back through onDisplayChanged.
 */
package com.dorvezo.lcdclock.app;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.dorvezo.lcdclock.R;
import com.dorvezo.lcdclock.clock.ClockFace;
import com.dorvezo.lcdclock.clock.ClockMechanism;

import java.util.ArrayList;
import java.util.List;

public class ClockAppWidgetService extends Service
        implements ClockFace.Callback, ClockMechanism.Callback, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One timer shared by all faces. It is started after each successful draw in onStartCommand
     * and stopped in onDestroy.
     */
    private final ClockMechanism mClockMechanism = new ClockMechanism(this);
    /**
     * Drawable resource ID per widget ID, written by updateBackground and read by updateAppWidget.
     */
    private final SparseArray<Integer> mBackgrounds = new SparseArray<>();
    /**
     * Faces keyed by app widget ID. Whether this map is empty decides if the service stays alive
     * after a deletion or a start without an intent or action.
     */
    private final SparseArray<ClockFace> mClockFaces = new SparseArray<>();
    private AppWidgetManager mAppWidgetManager;
    private ComponentName mProvider;

    @Override
    @Nullable
    public IBinder onBind(final Intent intent) {
        // The service is only started, never bound, so binding is refused.
        return null;
    }

    @Override
    public void onAnnounceTime(final String time) {
    }

    @Override
    public final void onCreate() {
        // Must be set before any updateAppWidget call. onCreate runs before the first
        // onStartCommand, which guarantees this.
        mAppWidgetManager = AppWidgetManager.getInstance(this);
        mProvider = new ComponentName(this, ClockAppWidgetProvider.class);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered for the whole service lifetime so that settings changes redraw widgets.
        // onDestroy unregisters it.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onDestroy() {
        // Stops the ticks so no face is redrawn once the service is gone.
        mClockMechanism.stop();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDisplayChanged(final ClockFace clockFace) {
        // A face calls this when its bitmap changes, so the new bitmap is pushed to the widget.
        updateAppWidget(clockFace);
    }

    @Override
    public final void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
        // Widget settings keys have the form "<id>.<name>". For example, "42.color" splits into
        // "42" and "color" and goes to widget 42. Removed keys fail contains(), so the removals
        // done on deletion trigger nothing. Keys whose first part does not start with a digit are
        // skipped.
        if (preferences.contains(key)) {
            final String[] parsedKey = key.split("\\.");
            if (parsedKey.length > 0 && Character.isDigit(parsedKey[0].charAt(0))) {
                final int appWidgetId = Integer.parseInt(parsedKey[0]);
                if (parsedKey[1].equals("color") || parsedKey[1].equals("style")) {
                    // The background map must be recomputed before updateAppWidget below reads it.
                    updateBackground(appWidgetId, getResources(), preferences);
                }
                final ClockFace clockFace = mClockFaces.get(appWidgetId);
                // A widget being configured, or not yet sized, has no clock face.
                if (clockFace != null) {
                    // The face receives the key so it can apply its own setting, and the widget is
                    // then redrawn with the result.
                    clockFace.onSharedPreferencesChanged(preferences, key);
                    updateAppWidget(clockFace);
                }
            }
        }
    }

    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
        int retval;
        // If the service is started with null intent, only keep the service if at least one
        // widget already exists. Otherwise stop the service.
        if (intent == null) {
            // A null intent is how Android restarts a sticky service. The service is kept only
            // while faces exist.
            if (mClockFaces.size() > 0) {
                retval = Service.START_STICKY;
            } else {
                stopSelf();
                retval = Service.START_NOT_STICKY;
            }
        } else {
            final String action = intent.getAction();
            if (action == null) {
                // An intent without an action is treated like the null intent above.
                if (mClockFaces.size() > 0) {
                    retval = Service.START_STICKY;
                } else {
                    stopSelf();
                    retval = Service.START_NOT_STICKY;
                }
            } else {
                // Defaults to 0 when the extra is absent.
                final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                final Resources resources = getResources();
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                ClockFace clockFace;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                        && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)) {
                    // Determine which min/max width option to use for the display width,
                    // based on the device's current orientation.
                    final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                    final Display display = wm.getDefaultDisplay();
                    final Point displaySize = new Point();
                    display.getSize(displaySize);
                    final int rotation = display.getRotation();
                    String whichDimen = AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH;
                    // For example, a 1920x1080 display at ROTATION_0, or a 1080x1920 display at
                    // ROTATION_90, selects the max width. A 1080x1920 display at ROTATION_0 keeps
                    // the min width.
                    if ((Surface.ROTATION_0 == rotation || Surface.ROTATION_180 == rotation)
                            && displaySize.x > displaySize.y
                            || (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation)
                            && displaySize.x < displaySize.y) {
                        whichDimen = AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH;
                    }
                    // Converts the chosen dp width to pixels and subtracts the padding on both
                    // sides. At density 2, a 250 dp width becomes 500 px; if the padding resolves
                    // to 10 px, the total is 480 px.
                    float dimen = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            intent.getIntExtra(whichDimen, 0), resources.getDisplayMetrics());
                    dimen -= resources.getDimension(R.dimen.app_widget_clock_face_padding) * 2;
                    final int totalWidth = Math.round(dimen);
                    // The segment display gets the app_segment_display_width fraction of the total
                    // width. A 50% fraction of 480 would give 240.
                    dimen = resources.getFraction(R.fraction.app_segment_display_width, totalWidth, 0);
                    final SharedPreferences.Editor editor = preferences.edit();
                    // Later update intents carry no size, so this stored width is what lets them
                    // rebuild the face, for example after the service restarts.
                    editor.putFloat(SettingsActivity.createPreferenceKey(appWidgetId,
                            SettingsActivity.KEY_APP_WIDGET_DISPLAY_WIDTH), dimen);
                    editor.apply();
                    // A resized widget's old clock face is replaced, so release it first.
                    clockFace = mClockFaces.get(appWidgetId);
                    if (clockFace != null) {
                        clockFace.destroy();
                    }
                    // Execution then continues into the block below. That block finds this new
                    // face in the map, skips creation, and redraws.
                    clockFace = createClockFace(appWidgetId, dimen, preferences);
                } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
                    clockFace = mClockFaces.get(appWidgetId);
                    // Destroy the clock face.
                    if (clockFace != null) {
                        clockFace.destroy();
                        mClockFaces.remove(appWidgetId);
                    }
                    // Collect and remove all preferences specific to this appWidgetId.
                    final String appWidgetIdString = String.valueOf(appWidgetId);
                    final List<String> keys = new ArrayList<>();
                    // Matching keys are collected first and removed through an editor, because the
                    // map returned by getAll must not be modified.
                    for (final String key : preferences.getAll().keySet()) {
                        if (key.startsWith(appWidgetIdString + ".")) {
                            keys.add(key);
                        }
                    }
                    final SharedPreferences.Editor editor = preferences.edit();
                    for (final String key : keys) {
                        editor.remove(key);
                    }
                    editor.apply();
                    // The method returns here, skipping the redraw below, because this widget no
                    // longer has a face.
                    if (mClockFaces.size() > 0) {
                        return Service.START_STICKY;
                    }
                    stopSelf();
                    return Service.START_NOT_STICKY;
                }
                {
                    // A face already in the map is reused. Only a missing face is created.
                    clockFace = mClockFaces.get(appWidgetId);
                    if (clockFace == null) {
                        float dimen;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            // Before Jelly Bean there are no size options, so the width comes from
                            // the declared minimum widget width.
                            final int minWidth = Math.round(resources.getDimension(R.dimen.app_widget_min_width));
                            dimen = resources.getFraction(R.fraction.app_segment_display_width, minWidth, 0);
                            clockFace = createClockFace(appWidgetId, dimen, preferences);
                        } else {
                            final String widthKey = SettingsActivity.createPreferenceKey(appWidgetId,
                                    SettingsActivity.KEY_APP_WIDGET_DISPLAY_WIDTH);
                            if (preferences.contains(widthKey)) {
                                dimen = preferences.getFloat(widthKey, 0);
                                clockFace = createClockFace(appWidgetId, dimen, preferences);
                            } else {
                                // With no stored width the face cannot be sized yet. Nothing is
                                // drawn, and the clock is not started, until an options-changed
                                // intent stores a width.
                                return Service.START_STICKY;
                            }
                        }
                    }
                }
                // Draws immediately rather than waiting for the next tick.
                updateAppWidget(clockFace);
                mClockMechanism.start();
                retval = Service.START_STICKY;
            }
        }
        return retval;
    }

    @Override
    public final void onClockTick() {
        // Visits every face by index and lets each advance its own display.
        for (int i = mClockFaces.size() - 1; i >= 0; i--) {
            mClockFaces.get(mClockFaces.keyAt(i)).onClockTick();
        }
    }

    /**
     * Registers the face in the map before updateBackground. This ordering means the preference
     * listener can already find the face when it runs.
     */
    private ClockFace createClockFace(final int appWidgetId, final float dimen, final SharedPreferences preferences) {
        final ClockFace clockFace = new ClockFace(this, appWidgetId, dimen, this);
        mClockFaces.put(appWidgetId, clockFace);

        updateBackground(appWidgetId, getResources(), preferences);
        return clockFace;
    }

    /**
     * Builds a fresh RemoteViews on every call, with the stored background, the face's current
     * bitmap, and a tap handler that opens LauncherActivity for this widget.
     */
    private void updateAppWidget(final ClockFace clockFace) {
        final int appWidgetId = clockFace.getId();
        final RemoteViews views = new RemoteViews(getPackageName(), R.layout.clock_app_widget);
        views.setImageViewResource(R.id.background, mBackgrounds.get(appWidgetId));
        views.setImageViewBitmap(R.id.clock_face, clockFace.getDisplayBitmap());
        final Intent intent = new Intent(this, LauncherActivity.class);
        // Intent equality ignores extras but compares actions. A per-widget action therefore keeps
        // FLAG_UPDATE_CURRENT from overwriting another widget's PendingIntent, even though every
        // widget uses request code 0.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.background, pendingIntent);
        mAppWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Updates the stored background of the widget to match its color and style preferences.
     *
     * @param appWidgetId The ID of the app widget.
     * @param resources   The resources.
     * @param preferences The preferences.
     */
    private void updateBackground(final int appWidgetId, final Resources resources, final SharedPreferences preferences) {
        final String colorKey = SettingsActivity.createPreferenceKey(appWidgetId, "color");
        // With no stored color, a random one is saved and mBackgrounds is not touched. That write
        // returns through onSharedPreferenceChanged with the "color" key, which calls this method
        // again and takes the branch below.
        if (!preferences.contains(colorKey)) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(colorKey, SettingsActivity.randomColor(resources));
            editor.apply();
        } else {
            final String color = preferences.getString(colorKey, resources.getString(R.string.preference_color_default));
            final String style = preferences.getString(
                    SettingsActivity.createPreferenceKey(appWidgetId, "style"),
                    resources.getString(R.string.preference_style_default));

            // Only the "lcd" style selects a colored drawable. For example, style "lcd" with color
            // "green" gives the green background, while any other style, or an unlisted color,
            // stays black.
            int background = R.drawable.app_widget_bg_black;
            if (style.equals("lcd")) {
                if (color.equals("blue")) {
                    background = R.drawable.app_widget_bg_blue;
                } else if (color.equals("purple")) {
                    background = R.drawable.app_widget_bg_purple;
                } else if (color.equals("green")) {
                    background = R.drawable.app_widget_bg_green;
                } else if (color.equals("orange")) {
                    background = R.drawable.app_widget_bg_orange;
                } else if (color.equals("red")) {
                    background = R.drawable.app_widget_bg_red;
                } else if (color.equals("white")) {
                    background = R.drawable.app_widget_bg_white;
                }
            }

            mBackgrounds.put(appWidgetId, background);
        }
    }
}
