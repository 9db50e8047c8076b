/*
 * Covers SettingsActivity both as the fragment the clock opens from its menu and as an activity of
 * its own. The tests check that a setting changed there reaches the clock on the way back up, and
 * that the enabled options follow the system's 12/24-hour setting and the time format. They also
 * check that a widget id gives its own preference keys, that products show the store's price and
 * vanish once owned, and that the about entries open their pages. Each test registers the store,
 * and start idles the main looper so posted work runs before the checks.
 */
package com.dorvezo.lcdclock.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.vending.billing.StoreBillingService;
import com.dorvezo.lcdclock.Clocks;
import com.dorvezo.lcdclock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Settings from the clock and on their own: enabled rules, products and the about entries. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private StoreBillingService store;

    @Before
    public void setUp() {
        store = Clocks.registerStore();
    }

    private SettingsActivity start(Intent intent) {
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void settingsFromTheClockReachItAndUpReturns() {
        // Blue is set before the clock starts, so the red chosen below shows as a change.
        prefs.edit().putString("-1.color", "blue").putString("-1.style", "lcd").commit();
        final LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class)
                .setup().get();
        final FragmentManager fragments = activity.getFragmentManager();

        // The settings menu item adds the settings as a fragment tagged "settings"; the pending
        // transaction must run before the lookup can find it.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        fragments.executePendingTransactions();
        final PreferenceFragment settings =
                (PreferenceFragment) fragments.findFragmentByTag("settings");
        assertNotNull(settings);
        final ActionBar actionBar = activity.getActionBar();
        assertEquals(context.getString(R.string.title_settings), actionBar.getTitle());
        // While the fragment is shown, the action bar takes the settings title and shows the up
        // arrow.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        ((ListPreference) settings.findPreference("-1.color")).setValue("red");

        // Up returns to the clock's own fragment in the content view; idling lets the clock apply
        // the red chosen above.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        ShadowLooper.idleMainLooper();
        assertTrue(fragments.findFragmentById(android.R.id.content)
                instanceof LauncherActivity.ActivityFragment);
        assertEquals(context.getColor(R.color.red_bright), ((ColorDrawable) activity
                .findViewById(R.id.clock_face).getBackground()).getColor());
    }

    @Test
    public void enabledRulesFollowTheTimeFormatAndZone() {
        final ContentResolver resolver = context.getContentResolver();
        // The system's 12-hour setting is written before the screen starts, so the first enabled
        // states come from it.
        Settings.System.putString(resolver, Settings.System.TIME_12_24, "12");
        final SettingsActivity activity = start(new Intent(context, SettingsActivity.class));
        final Preference seconds = activity.findPreference("-1.show_seconds");
        final Preference zoneShown = activity.findPreference("-1.show_time_zone");
        final Preference zone = activity.findPreference("-1.time_zone");
        // Without a widget id there is no widget category.
        assertNull(activity.findPreference("category_widget"));

        // the system's 12-hour format has no seconds, and only military time has a zone
        assertFalse(seconds.isEnabled());
        // Each disabled option shows its standard summary.
        assertEquals(context.getString(R.string.summary_show_seconds), seconds.getSummary());
        assertFalse(zoneShown.isEnabled());
        assertEquals(context.getString(R.string.summary_show_time_zone), zoneShown.getSummary());
        assertFalse(zone.isEnabled());

        Settings.System.putString(resolver, Settings.System.TIME_12_24, "24");
        // Notifying the change and idling re-evaluates the rules under the 24-hour system setting,
        // which enables the seconds.
        resolver.notifyChange(Settings.System.getUriFor(Settings.System.TIME_12_24), null);
        ShadowLooper.idleMainLooper();
        assertTrue(seconds.isEnabled());

        prefs.edit().putString("-1.time_format", "2").commit();
        // The rules react to each committed change at once, so no idling is needed between these
        // checks.
        assertTrue(seconds.isEnabled());
        // Time format "2" enables the option to show the zone, while the zone itself stays
        // disabled until that option is on.
        assertTrue(zoneShown.isEnabled());
        assertFalse(zone.isEnabled());

        // a shown zone takes the seconds' place
        prefs.edit().putBoolean("-1.show_time_zone", true).commit();
        // With the zone shown, the seconds are disabled and the zone choice is enabled.
        assertFalse(seconds.isEnabled());
        assertTrue(zone.isEnabled());

        prefs.edit().putString("-1.time_format", "0").commit();
        // Time format "0" disables all three even though the system is now on 24 hours.
        assertFalse(seconds.isEnabled());
        assertFalse(zoneShown.isEnabled());
        assertFalse(zone.isEnabled());
    }

    @Test
    public void aWidgetsSettingsHaveItsOwnKeys() {
        // With widget id 7, the preferences use keys starting "7." instead of the full-screen
        // clock's "-1.".
        final SettingsActivity activity = start(new Intent(context, SettingsActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        assertNotNull(activity.findPreference("category_widget"));
        assertNotNull(activity.findPreference("7.widget_mode"));
        assertNotNull(activity.findPreference("7.color"));
        assertNull(activity.findPreference("-1.color"));
    }

    @Test
    public void productsShowTheirPriceAndHideOnceOwned() {
        // The store gives the widget product a price and owns remove_ads before the screen starts.
        store.setPrice("activate_widget", "$1.99");
        store.setOwned("remove_ads");
        final SettingsActivity activity = start(new Intent(context, SettingsActivity.class));

        final Preference widget = activity.findPreference("activate_widget");
        assertEquals("$1.99", widget.getSummary());
        assertEquals(IABPurchaseActivity.class.getName(),
                widget.getIntent().getComponent().getClassName());
        // The purchase screen learns the product from the "extra_sku" extra.
        assertEquals("activate_widget", widget.getIntent().getStringExtra("extra_sku"));
        // An owned product's entry is removed from the screen.
        assertNull(activity.findPreference("remove_ads"));
    }

    @Test
    public void aboutOpensItsPagesAndShowsTheVersion() {
        final SettingsActivity activity = start(new Intent(context, SettingsActivity.class));
        // Until checkActivities is on, Robolectric accepts any started intent, so the Facebook
        // entry opens its app link.
        click(activity.findPreference("facebook"));
        assertEquals("fb://page/000000000000000",
                shadowOf(activity).getNextStartedActivity().getDataString());
        click(activity.findPreference("play_store"));
        assertEquals("market://details?id=com.dorvezo.lcdclock",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The license entry carries a fixed intent, so it is checked without a click.
        assertEquals("http://docs.example/eula.pdf.html",
                activity.findPreference("license").getIntent().getDataString());
        assertEquals("1.08", activity.findPreference("version").getSummary());

        // without the Facebook app, its web page
        shadowOf(activity.getApplication()).checkActivities(true);
        final Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/000000000000000"));
        final ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);
        click(activity.findPreference("facebook"));
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    private static void click(Preference preference) {
        // Calls the entry's click listener directly, outside any view.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }
}
