/*
 * Checks what a ClockFace for clock 3 shows and says. Settings are committed to the default
 * preferences under "3.<name>" and then passed to the face's own preference listener. The time is
 * set through Clocks.setTime, the face is ticked, and the displayed text is read back with
 * Clocks.read, while each announcement lands in spoken. The default zone is UTC during each test
 * and restored afterwards; tearDown destroys the face, so every test must build one through
 * face().
 */
package com.dorvezo.lcdclock.clock;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvezo.lcdclock.Clocks;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** ClockFace's rules: time formats, the zone, the date and the spoken time. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockFaceTest {
    private static final int ID = 3;

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final TimeZone zone = TimeZone.getDefault();
    private final List<String> spoken = new ArrayList<>();
    private ClockFace face;
    private int mDay;

    @Before
    public void setUp() {
        // With UTC as the phone's zone, the hours given to at() are the UTC hours that the zone
        // offsets below start from.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        face.destroy();
        TimeZone.setDefault(zone);
    }

    /** A face for clock ID whose settings are the given key and value pairs. */
    private ClockFace face(Object... settings) {
        set(settings);
        face = new ClockFace(context, ID, 100f, new ClockFace.Callback() {
            @Override
            public void onAnnounceTime(String text) {
                spoken.add(text);
            }

            @Override
            public void onDisplayChanged(ClockFace clockFace) {
            }
        });
        return face;
    }

    /** Changes settings as the settings screen does, and tells the face. */
    private void set(Object... settings) {
        final SharedPreferences.Editor editor = prefs.edit();
        // Arguments come as key, value pairs: Booleans are stored as booleans and any other value
        // is cast to String, so numeric settings such as "1" are passed as strings.
        for (int i = 0; i < settings.length; i += 2) {
            final String key = ID + "." + settings[i];
            if (settings[i + 1] instanceof Boolean) {
                editor.putBoolean(key, (Boolean) settings[i + 1]);
            } else {
                editor.putString(key, (String) settings[i + 1]);
            }
        }
        editor.commit();
        // When called from face() no face exists yet, so nothing is notified, and the face is
        // built after the commit.
        for (int i = 0; face != null && i < settings.length; i += 2) {
            face.onSharedPreferencesChanged(prefs, ID + "." + settings[i]);
        }
    }

    /** Shows the time of day on the next day, as Robolectric's clock only moves forward. */
    private String at(int hour, int minute, int second) {
        Clocks.setTime(2031, 5, ++mDay, hour, minute, second);
        // Ticks the face directly rather than waiting for its timer.
        face.onClockTick();
        return Clocks.read(face);
    }

    @Test
    public void twelveHourShowsAmPmAndTwelveForHourZero() {
        face("time_format", "0", "show_seconds", true);
        // Hour 0 shows as 12, and hour 21 as a space-padded 9; AM or PM fills the seconds' place
        // even with seconds turned on.
        assertEquals("12:05AM", at(0, 5, 0));
        assertEquals(" 9 30PM", at(21, 30, 1));
    }

    @Test
    public void twentyFourHourPadsTheHourAndShowsSecondsWhenAsked() {
        face("time_format", "1", "show_seconds", true);
        assertEquals("07:0508", at(7, 5, 8));
        set("show_seconds", false);
        assertEquals("07:05  ", at(7, 5, 8));
    }

    @Test
    public void militaryShowsNoColonAndTheZonesLetterAndTime() {
        face("time_format", "2", "show_seconds", true);
        assertEquals("02 0508", at(2, 5, 8));

        set("show_time_zone", true, "time_zone", "5");
        // Offset 5 turns 02:05 UTC into 07:05 with letter E, and offset -12 below turns it into
        // 14:05 the day before with letter Y; the letter and a space take the seconds' place.
        assertEquals("07 05E ", at(2, 5, 8));
        set("time_zone", "-12");
        assertEquals("14 05Y ", at(2, 5, 8));

        // a chosen zone stays when the phone's zone changes: 02:05 at +1 is 13:05 at -12
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals("13 05Y ", at(2, 5, 8));

        // a chosen offset takes no daylight saving from the phone's zone
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        set("time_zone", "0");
        // 02:05 in New York under daylight time, UTC-4, is 06:05 at offset 0, with letter Z.
        assertEquals("06 05Z ", at(2, 5, 8));

        set("time_zone", "local");
        // Local time keeps the phone's own 02:05, with letter J.
        assertEquals("02 05J ", at(2, 5, 8));
    }

    @Test
    public void speaksEachFormatsWords() {
        face("time_format", "0", "announcement_interval", "1");
        at(15, 0, 0);
        at(15, 25, 0);
        set("time_format", "1");
        at(7, 5, 0);
        at(10, 0, 0);
        set("time_format", "2");
        at(0, 0, 0);
        set("show_time_zone", true, "time_zone", "1");
        // 23:30 UTC at offset 1 is 00:30, spoken with the zone's word alpha.
        at(23, 30, 0);
        assertEquals(List.of("The time is 3 o'clock", "The time is 3 25 PM", "The time is oh 7 5",
                "The time is 10 hundred", "The time is zero zero hundred hours",
                "The time is zero zero 30 hours alpha"), spoken);

        // only on the interval's minutes, at second 0
        set("announcement_interval", "15");
        at(0, 20, 0);
        // 20 is not a multiple of 15, and 0:30 is reached at second 1, so neither announces.
        at(0, 30, 1);
        assertEquals(6, spoken.size());
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void theDateFollowsTheSystemOrderAndStaysWithoutATimeout() {
        face("time_format", "0", "date_timeout", "0");
        Clocks.setTime(2031, 5, 6, 7, 8, 9);
        face.toggleMode();
        // In British order, day 6 comes before month 5, followed by two letters of the weekday.
        assertEquals(" 6.5 TU", Clocks.read(face));

        face.stop();
        face.start();
        // Ten seconds after a stop and start the date still shows, since a zero timeout never
        // returns to the time.
        ShadowLooper.idleMainLooper(10, SECONDS);
        assertEquals(" 6.5 TU", Clocks.read(face));

        face.toggleMode();
        assertEquals(" 7 08AM", Clocks.read(face));
    }

    @Test
    public void aWidgetShowsItsMode() {
        face("time_format", "1", "widget_mode", "1");
        Clocks.setTime(2031, 12, 25, 7, 8, 9);
        // Drawing the widget bitmap alone, with no toggle, shows the date that widget mode 1 asks
        // for: month 12, day 25 and the weekday's letters.
        face.getDisplayBitmap();
        assertEquals("12.25TH", Clocks.read(face));
    }
}
