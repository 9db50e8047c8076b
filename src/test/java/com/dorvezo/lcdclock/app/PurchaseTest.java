/*
 * Covers IABPurchaseActivity both as a widget's configuration screen and as a direct purchase of
 * the product named in EXTRA_SKU. Each test registers the store, starts the activity and idles the
 * main looper, and a purchase result arrives through onActivityResult with BUY_REQUEST_CODE. An
 * owned product ends up as a true preference under its product id. A paid widget ends with
 * RESULT_OK, its widget id and an update start of ClockAppWidgetService.
 */
package com.dorvezo.lcdclock.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.vending.billing.StoreBillingService;
import com.dorvezo.lcdclock.Clocks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The purchase screen, and the widget's configuration screen that keeps its purchase check. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(application);
    private StoreBillingService store;

    @Before
    public void setUp() {
        store = Clocks.registerStore();
    }

    private IABPurchaseActivity start(Intent intent) {
        final IABPurchaseActivity activity = Robolectric.buildActivity(
                IABPurchaseActivity.class, intent.setClass(application, IABPurchaseActivity.class))
                .setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private IABPurchaseActivity configure(int widgetId) {
        // Builds the intent a widget host sends to configure the widget with this id.
        return start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    }

    /** The widget service's start, passing over the binds to the store. */
    private Intent startedWidgetService() {
        Intent intent;
        // Started services with no component are skipped, these being the store's implicit bind
        // intents; the loop gives the first service with a component, or null once none is left.
        do {
            intent = shadowOf(application).getNextStartedService();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    private void assertWidgetStarted(IABPurchaseActivity activity, int widgetId) {
        // The widget id must come back in the result intent; the default of 0 makes a missing
        // extra fail the check.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        final Intent service = startedWidgetService();
        assertEquals(ClockAppWidgetService.class.getName(),
                service.getComponent().getClassName());
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, service.getAction());
        assertEquals(widgetId, service.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnpaidWidgetIsCancelledAndNotStarted() {
        final IABPurchaseActivity activity = configure(7);
        // With no purchase on record, the activity opens the store's purchase screen for the
        // widget product.
        final Intent purchase = shadowOf(application).getNextStartedActivity();
        assertEquals(StoreBillingService.ACTION_PURCHASE, purchase.getAction());
        assertEquals("activate_widget", purchase.getStringExtra("productId"));

        // backing out of the store's purchase screen
        shadowOf(activity).callOnActivityResult(IABHelper.BUY_REQUEST_CODE,
                Activity.RESULT_CANCELED, null);
        // A cancelled purchase finishes with RESULT_CANCELED, starts no widget service and records
        // nothing.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(startedWidgetService());
        assertFalse(prefs.getBoolean("activate_widget", false));
    }

    @Test
    public void aCompletedPurchaseStartsTheWidget() {
        final IABPurchaseActivity activity = configure(7);
        // The purchase data is JSON whose productId names the product that the preference is set
        // for.
        shadowOf(activity).callOnActivityResult(IABHelper.BUY_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"activate_widget\"}"));
        assertTrue(prefs.getBoolean("activate_widget", false));
        assertWidgetStarted(activity, 7);
    }

    @Test
    public void anOwnedWidgetStartsAtOnce() {
        store.setOwned("activate_widget");
        // the settings learn the purchase from the store
        Robolectric.buildActivity(SettingsActivity.class).setup();
        // Starting the settings screen and idling lets it learn the purchase from the store and
        // write it to the preferences, where the configuration screen then finds it.
        ShadowLooper.idleMainLooper();

        final IABPurchaseActivity activity = configure(8);
        assertWidgetStarted(activity, 8);
        // No purchase screen was opened, since the widget was already paid for.
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void buyingWhatTheStoreSaysIsOwnedMarksItOwned() {
        store.setOwned("remove_ads");
        // The purchase screen finds the product owned at the store, records it and finishes
        // without opening the store's purchase screen.
        final IABPurchaseActivity activity = start(new Intent()
                .putExtra(IABPurchaseActivity.EXTRA_SKU, "remove_ads"));
        assertTrue(prefs.getBoolean("remove_ads", false));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
