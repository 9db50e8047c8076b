/*
 * Drives the clock widget as a home screen would: Robolectric's shadow AppWidgetManager creates
 * widgets and keeps their views, the provider's callbacks are called directly, and settings go
 * into the default preferences under "<id>.color" and "<id>.style". The provider asks for
 * ClockAppWidgetService to be started, and runStartedServices plays the system's part by feeding
 * those start intents to one shared service instance. Each helper that drives a callback runs the
 * queued starts afterwards. Results are read back from the views: the background by the resource
 * it came from, the clock face as a bitmap.
 */
package com.dorvezo.lcdclock.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.dorvezo.lcdclock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** The home-screen widget, driven as the home screen drives its provider and service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(application);
    private final AppWidgetManager manager = AppWidgetManager.getInstance(application);
    /**
     * Stands in for the home screen: it creates widgets, hands out the provider bound to each id
     * and keeps the view each widget was last given.
     */
    private final ShadowAppWidgetManager home = shadowOf(manager);
    /**
     * Built on the first start and reused for later ones; a test sets it to null so the next start
     * builds a new one.
     */
    private ClockAppWidgetService service;
    private int startId;

    /** Android's part: runs each start of the widget service that the app asked for. */
    private void runStartedServices() {
        Intent intent;
        // Pops one queued start at a time and polls again, so starts queued while the service
        // handles an earlier one are run too.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.setupService(ClockAppWidgetService.class);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Places a widget, gives it its size, then sets its colour and style as settings do. */
    private int place(String color, String style) {
        final int id = home.createWidget(ClockAppWidgetProvider.class, R.layout.clock_app_widget);
        // Sized at 250 dp before the settings are written; resize also runs the queued starts, so
        // the service is already running when the commit below lands.
        resize(id, 250);
        prefs.edit().putString(id + ".color", color).putString(id + ".style", style).commit();
        return id;
    }

    /** The home screen gives a widget its size, in dp. */
    private void resize(int id, int width) {
        final Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        // For width 250 the widget is reported as 250 to 400 dp wide, while the height range is
        // always 40 to 100 dp, so only the width differs between widgets.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width + 150);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 40);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100);
        home.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(application, manager, id,
                options);
        runStartedServices();
    }

    private int background(int id) {
        final ImageView view = home.getViewFor(id).findViewById(R.id.background);
        // Gives the resource id the drawable was loaded from, so the background is checked by
        // resource rather than by pixels.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private Bitmap clockFace(int id) {
        final ImageView view = home.getViewFor(id).findViewById(R.id.clock_face);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void aWidgetShowsTheRunningClockAndOpensTheApp() {
        final int id = place("red", "lcd");
        assertEquals(R.drawable.app_widget_bg_red, background(id));
        // The bitmap in the view may be redrawn in place, so a frozen copy is kept; comparing with
        // the live one could compare it with itself.
        final Bitmap first = clockFace(id).copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(first.sameAs(Bitmap.createBitmap(first.getWidth(), first.getHeight(),
                Bitmap.Config.ARGB_8888)));

        // the colon blinks
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertFalse(first.sameAs(clockFace(id)));

        home.getViewFor(id).findViewById(R.id.background).performClick();
        final Intent open = shadowOf(application).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void theBackgroundFollowsStyleAndColour() {
        final int id = place("blue", "lcd");
        final String[] colors = { "blue", "purple", "green", "orange", "red", "white" };
        final int[] backgrounds = { R.drawable.app_widget_bg_blue, R.drawable.app_widget_bg_purple,
                R.drawable.app_widget_bg_green, R.drawable.app_widget_bg_orange,
                R.drawable.app_widget_bg_red, R.drawable.app_widget_bg_white };
        for (int i = 0; i < colors.length; i++) {
            // Only the preference changes here, with no provider call or service start, so the
            // view must follow the settings change on its own.
            prefs.edit().putString(id + ".color", colors[i]).commit();
            assertEquals(colors[i], backgrounds[i], background(id));
        }
        prefs.edit().putString(id + ".style", "led").commit();
        assertEquals(R.drawable.app_widget_bg_black, background(id));
    }

    @Test
    public void eachWidgetKeepsItsOwnSizeAndSettingsOfOneWithoutAFaceYetHarmNone() {
        final int small = place("blue", "lcd");
        resize(small, 150);
        final int large = place("red", "lcd");
        // Small was resized to 150 dp after place gave it 250, while large keeps 250, so small's
        // face must be narrower.
        final int smallWidth = clockFace(small).getWidth();
        assertTrue(smallWidth < clockFace(large).getWidth());

        // a widget being configured has no face yet
        final int configured = home.createWidget(ClockAppWidgetProvider.class,
                R.layout.clock_app_widget);
        // This widget was never sized and has no face; the rest of the test only passes if
        // changing its settings breaks nothing.
        prefs.edit().putString(configured + ".color", "green").commit();

        // the system restarts the service and updates the first widget
        service.onDestroy();
        // Dropping the instance makes the next start build a new service, as after the system
        // kills and restarts it.
        service = null;
        home.getAppWidgetProviderFor(small).onUpdate(application, manager, new int[] { small });
        runStartedServices();
        // The new instance must draw small at its earlier width, so the size outlives the service
        // that first received it.
        assertEquals(smallWidth, clockFace(small).getWidth());
    }

    @Test
    public void deletingAWidgetRemovesOnlyItsSettings() {
        final int deleted = place("green", "lcd");
        final int kept = place("orange", "led");
        // A key for id -1: if deletion matched keys by their ending, deleting widget 1 would also
        // remove "-1.color".
        prefs.edit().putString("-1.color", "purple").commit();

        home.getAppWidgetProviderFor(deleted).onDeleted(application, new int[] { deleted });
        runStartedServices();
        assertFalse(prefs.contains(deleted + ".color"));
        assertFalse(prefs.contains(deleted + ".style"));
        assertTrue(prefs.contains(kept + ".color"));
        assertTrue(prefs.contains("-1.color"));

        // the other widget runs on
        final Bitmap before = clockFace(kept).copy(Bitmap.Config.ARGB_8888, false);
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertFalse(before.sameAs(clockFace(kept)));
    }
}
