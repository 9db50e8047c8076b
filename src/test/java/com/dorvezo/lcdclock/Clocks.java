/*
 * Gives the tests their store, their wall clock and a way to read the segment displays.
 * registerStore makes a bind to the billing intent reach a store service object, and setTime moves
 * the clock to local calendar fields. read names what each display shows: a punctuation display by
 * which half of its render holds lit pixels, and a seven- or fourteen-segment display by rendering
 * fresh copies set to each candidate character and keeping the first that matches pixel for pixel.
 */
package com.dorvezo.lcdclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.android.vending.billing.StoreBillingService;
import com.dorvezo.lcdclock.clock.ClockFace;
import com.dorvezo.lcdclock.lcd.FourteenSegmentDisplay;
import com.dorvezo.lcdclock.lcd.PunctuationDisplay;
import com.dorvezo.lcdclock.lcd.SegmentDisplay;
import com.dorvezo.lcdclock.lcd.SevenSegmentDisplay;

import java.util.Calendar;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: the store's part, the wall clock, and reading what the segment displays show. */
public final class Clocks {
    /**
     * Candidates in trial order; the leading space stands for the blank, and the first 11 of them
     * (the blank and ten digits) are all a seven-segment display is tried with.
     */
    private static final String CHARACTERS = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private Clocks() {
    }

    /** Plays the store app: serves IABHelper's bind intent with the billing stand-in. */
    public static StoreBillingService registerStore() {
        final Application application = RuntimeEnvironment.getApplication();
        final StoreBillingService store = new StoreBillingService(application);
        // After this, a bind with the store's intent connects to the returned service object.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                StoreBillingService.bindIntent(),
                new ComponentName(StoreBillingService.STORE_PACKAGE,
                        StoreBillingService.class.getName()), store);
        return store;
    }

    /** Moves Robolectric's wall clock forward to the given local time. */
    public static void setTime(int year, int month, int day, int hour, int minute, int second) {
        final Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes the milliseconds, so the clock sits exactly on the second; without
        // it the current milliseconds would carry over.
        calendar.clear();
        // Calendar months count from zero, so month 5 is stored as 4.
        calendar.set(year, month - 1, day, hour, minute, second);
        // The fields are read in the default zone as it is at this call, so a test that sets the
        // zone must do so first.
        SystemClock.setCurrentTimeMillis(calendar.getTimeInMillis());
    }

    public static String read(ClockFace face) {
        final Drawable[] displays = new Drawable[7];
        for (int i = 0; i < displays.length; i++) {
            displays[i] = face.getSegmentDisplay(i);
        }
        return read(displays);
    }

    /** What the displays show, a blank as a space. Needs native graphics. */
    public static String read(Drawable... displays) {
        final StringBuilder text = new StringBuilder();
        for (final Drawable display : displays) {
            text.append(read((SegmentDisplay) display));
        }
        return text.toString();
    }

    private static char read(SegmentDisplay display) {
        final Bitmap shown = render(display);
        if (display instanceof PunctuationDisplay) {
            // lit pixels in the upper and the lower half
            final int lit = display.getColors().getDefaultColor();
            boolean upper = false;
            boolean lower = false;
            for (int y = 0; y < shown.getHeight(); y++) {
                for (int x = 0; x < shown.getWidth(); x++) {
                    if (shown.getPixel(x, y) == lit) {
                        // The middle row counts as lower: with height 9, rows 0 to 3 are upper and
                        // rows 4 to 8 lower.
                        upper |= y < shown.getHeight() / 2;
                        lower |= y >= shown.getHeight() / 2;
                    }
                }
            }
            // A lit upper dot reads as the colon whatever the lower one shows.
            return upper ? ':' : lower ? '.' : ' ';
        }
        // a seven-segment display knows the blank and the digits only
        final int count = display instanceof SevenSegmentDisplay ? 11 : CHARACTERS.length();
        for (final char c : CHARACTERS.substring(0, count).toCharArray()) {
            // A new copy for each candidate, so a value set on the last try cannot carry over.
            final SegmentDisplay copy = display instanceof SevenSegmentDisplay
                    ? new SevenSegmentDisplay((SevenSegmentDisplay) display)
                    : new FourteenSegmentDisplay((FourteenSegmentDisplay) display);
            copy.setColors(display.getColors());
            // The space is no key in the character tables, so for the blank the copy is rendered
            // with no value set.
            if (c != ' ') {
                copy.setValue(c);
            }
            // The first candidate whose render matches wins; if none matches, the display reads as
            // '?'.
            if (render(copy).sameAs(shown)) {
                return c;
            }
        }
        return '?';
    }

    private static Bitmap render(SegmentDisplay display) {
        final Bitmap bitmap = Bitmap.createBitmap(display.getIntrinsicWidth(),
                display.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        display.draw(new Canvas(bitmap));
        return bitmap;
    }
}
