/*
 * Drives LauncherActivity in a UTC zone. Each test writes the launcher clock's preferences, sets
 * the wall clock, starts the activity and reads its seven displays as one string. It then advances
 * the main looper so that seconds tick, the date times out, speech falls due or a system change
 * lands. The string holds the hour digits, the punctuation, the minute digits and the seconds
 * displays, in that order.
 */
package com.dorvezo.lcdclock.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.android.vending.billing.StoreBillingService;
import com.dorvezo.lcdclock.Clocks;
import com.dorvezo.lcdclock.R;
import com.google.android.gms.ads.AdView;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The clock screen: time, tap for the date, spoken time, system changes and the banner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockScreenTest {
    private static final int[] DISPLAYS = { R.id.hour_1, R.id.hour_2, R.id.punctuation,
            R.id.minute_1, R.id.minute_2, R.id.second_1, R.id.second_2 };

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Taken when the test object is built, before setUp changes the zone, so tearDown can put it
     * back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private StoreBillingService store;

    @Before
    public void setUp() {
        // Set before any Clocks.setTime call, since that reads its fields in the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        store = Clocks.registerStore();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private LauncherActivity start() {
        final LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class)
                .setup().get();
        // Runs the work posted during start-up before the first reading.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String shown(LauncherActivity activity) {
        final Drawable[] drawables = new Drawable[DISPLAYS.length];
        for (int i = 0; i < DISPLAYS.length; i++) {
            drawables[i] = ((ImageView) activity.findViewById(DISPLAYS[i])).getDrawable();
        }
        return Clocks.read(drawables);
    }

    @Test
    public void showsTheTimeAndMovesOnEachSecond() {
        // Keys starting "-1." belong to the full-screen clock; a widget's keys start with its id
        // instead, as SettingsTest shows.
        prefs.edit().putString("-1.time_format", "1").putBoolean("-1.show_seconds", true)
                .putString("-1.color", "green").commit();
        Clocks.setTime(2031, 5, 6, 7, 8, 8);
        final LauncherActivity activity = start();
        final View clock = activity.findViewById(R.id.clock_face);

        // At 07:08:08 the colon is lit and the seconds read 08.
        assertEquals("07:0808", shown(activity));
        assertEquals(context.getColor(R.color.green_bright),
                ((ColorDrawable) clock.getBackground()).getColor());
        assertTrue(clock.getKeepScreenOn());
        final AdView adView = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals("Advertisement", adView.getText().toString());

        // One second on, at 07:08:09, the seconds move and the colon is blank.
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertEquals("07 0809", shown(activity));

        // the system bars hide after the delay
        ShadowLooper.idleMainLooper(3, SECONDS);
        // Four seconds after the start, the fullscreen flag is set on the clock view.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN,
                clock.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void aTapShowsTheDateUntilTheTimeout() {
        // Seconds are not switched on here, so the seconds displays stay blank once the time
        // returns.
        prefs.edit().putString("-1.time_format", "1").commit();
        Clocks.setTime(2031, 5, 6, 7, 8, 8);
        final LauncherActivity activity = start();

        activity.findViewById(R.id.clock_face).performClick();
        // month first in the en-US order, then the weekday's letters
        assertEquals("05.06TU", shown(activity));

        // Six seconds cover the date's timeout; at 07:08:14 the time shows again with its colon
        // lit.
        ShadowLooper.idleMainLooper(6, SECONDS);
        assertEquals("07:08  ", shown(activity));
    }

    @Test
    public void speaksTheTimeEachInterval() {
        prefs.edit().putString("-1.time_format", "0").putString("-1.announcement_interval", "15")
                .commit();
        // At 22:14:58 plus one second no quarter hour has been reached and nothing is spoken; two
        // seconds on it is 22:15:00, a multiple of the 15-minute interval, and the time is spoken.
        Clocks.setTime(2031, 5, 6, 22, 14, 58);
        start();
        ShadowLooper.idleMainLooper(1, SECONDS);
        final ShadowTextToSpeech speech =
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertNull(speech.getLastSpokenText());

        ShadowLooper.idleMainLooper(1, SECONDS);
        assertEquals("The time is 10 15 PM", speech.getLastSpokenText());
    }

    @Test
    public void followsTheSystemTimeFormatAndZone() {
        final ContentResolver resolver = context.getContentResolver();
        Settings.System.putString(resolver, Settings.System.TIME_12_24, "12");
        Clocks.setTime(2031, 5, 6, 13, 5, 1);
        final LauncherActivity activity = start();
        // 13:05:01 under the system's 12-hour setting: a blank leads the hour, the colon is blank
        // on this second and PM fills the seconds displays.
        assertEquals(" 1 05PM", shown(activity));

        Settings.System.putString(resolver, Settings.System.TIME_12_24, "24");
        // The notice reaches the activity's observer of that setting; idling then lets the face
        // redraw in 24 hours.
        resolver.notifyChange(Settings.System.getUriFor(Settings.System.TIME_12_24), null);
        ShadowLooper.idleMainLooper();
        assertEquals("13 05  ", shown(activity));

        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        // In GMT+02:00 the same instant is 15:05.
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals("15 05  ", shown(activity));
    }

    @Test
    public void anOwnedRemoveAdsHidesTheBanner() {
        // The store owns remove_ads before either start.
        store.setOwned("remove_ads");
        // the first start learns of the purchase from the store, the next shows no banner
        assertEquals(View.VISIBLE, start().findViewById(R.id.adView).getVisibility());
        // The first start wrote the purchase to the preferences, which the second start reads.
        assertTrue(prefs.getBoolean("remove_ads", false));
        assertEquals(View.GONE, start().findViewById(R.id.adView).getVisibility());
    }
}
