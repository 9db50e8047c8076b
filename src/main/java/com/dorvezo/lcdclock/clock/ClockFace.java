/*
 * Drives one LCD-style clock face. It keeps seven segment displays: four seven-segment digits, a
 * punctuation cell and two fourteen-segment cells. It fills them from the current time or date and
 * renders them side by side into a cached bitmap. A ClockMechanism calls onClockTick, which
 * refreshes the displays, notifies the Callback when anything changed and asks it to speak the
 * time at whole-minute intervals. Settings come from per-instance preference keys read in
 * updateFromPreferences, while a content observer and a time-zone receiver react to system
 * changes. The constructor registers those listeners, so destroy must follow; start, stop and
 * toggleMode control ticking and time/date mode.
 */
package com.dorvezo.lcdclock.clock;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.SparseArray;

import com.dorvezo.lcdclock.R;
import com.dorvezo.lcdclock.app.SettingsActivity;
import com.dorvezo.lcdclock.lcd.FourteenSegmentDisplay;
import com.dorvezo.lcdclock.lcd.PunctuationDisplay;
import com.dorvezo.lcdclock.lcd.SegmentDisplay;
import com.dorvezo.lcdclock.lcd.SevenSegmentDisplay;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Acts as the callback of its own ClockMechanism, so ticks arrive at onClockTick between start and
 * stop or destroy.
 */
public final class ClockFace implements ClockMechanism.Callback {

    /**
     * Keys into mSegmentDisplays, numbered in the left-to-right order getDisplayBitmap draws them;
     * the two second cells may also hold letters such as AM/PM, a zone initial or a weekday.
     */
    public static final int DISPLAY_HOUR_1 = 0;
    public static final int DISPLAY_HOUR_2 = 1;
    public static final int DISPLAY_PUNCTUATION = 2;
    public static final int DISPLAY_MINUTE_1 = 3;
    public static final int DISPLAY_MINUTE_2 = 4;
    public static final int DISPLAY_SECOND_1 = 5;
    public static final int DISPLAY_SECOND_2 = 6;

    /**
     * Values of mTimeFormat parsed from the time_format preference; a negative stored value means
     * follow the system 12/24-hour setting instead.
     */
    public static final int FORMAT_TIME_12_HOUR = 0;
    public static final int FORMAT_TIME_24_HOUR = 1;
    public static final int FORMAT_TIME_MILITARY = 2;

    /**
     * Select which display pair setDisplayValue fills; in date mode the hour and minute pairs
     * carry day and month.
     */
    private static final int DISPLAY_GROUP_HOURS = 0;
    private static final int DISPLAY_GROUP_MINUTES = 1;
    private static final int DISPLAY_GROUP_SECONDS = 2;

    /**
     * Day-first or month-first order, always taken from the system by chooseSystemDateFormat.
     */
    private static final int FORMAT_DATE_D_M = 0;
    private static final int FORMAT_DATE_M_D = 1;

    private static final int MODE_TIME = 0;
    private static final int MODE_DATE = 1;

    /**
     * 3,600,000 ms, used to turn the whole-hour time_zone preference into an offset, e.g. "-5"
     * gives -18,000,000.
     */
    private static final int MILLIS_IN_HOUR = 1000 * 60 * 60;

    private static final boolean SCREEN_SHOT_MODE = false;

    private final ClockMechanism mClockMechanism = new ClockMechanism(this);

    private final Context mContext;
    private Callback mCallback;
    private final int mId;

    /**
     * Two-way map: short name to this face's preference key, and that key back to the short name,
     * so keys of other faces or unrelated settings look up to null.
     */
    private final HashMap<String, String> mKeys;

    /**
     * Capacity seven, one entry per DISPLAY_ constant.
     */
    private final SparseArray<SegmentDisplay> mSegmentDisplays = new SparseArray<SegmentDisplay>(7);

    /**
     * Allocated on the first getDisplayBitmap call and reused, so its size is fixed from then on.
     */
    private Bitmap mDisplayBitmap;

    /**
     * Minutes between spoken announcements; zero or less turns announcements off.
     */
    private int mAnnouncementInterval;

    /**
     * Reused for every reading; its zone switches between the phone default and mMilitaryTimeZone.
     */
    private final Calendar mTime = Calendar.getInstance(Locale.getDefault());
    private int mMode = MODE_TIME;
    private int mDateModeTimeoutMillis; // how long (in milliseconds) to stay in MODE_DATE
    private int mDateFormat;
    /**
     * Mode forced into mMode each time a bitmap is requested.
     */
    private int mWidgetMode = MODE_TIME;

    private boolean mShowSeconds = false;
    private boolean mShowTimeZone = false;
    private int mTimeFormat;
    /**
     * While true, a change to the system 12/24-hour setting re-chooses mTimeFormat.
     */
    private boolean mUseSystemTimeFormat = true;
    /**
     * Name from the military name array whose value matches the time_zone preference; its first
     * letter fills the seconds cells in military format.
     */
    private String mMilitaryTimeZoneName;
    /**
     * Applied to mTime only when time-zone display is on and the format is military.
     */
    private TimeZone mMilitaryTimeZone;

    // a handler used to switch back to MODE_TIME after the time out millis
    // for MODE_DATE expires
    private final Handler mHandler = new Handler();
    /**
     * Only flips the mode; the displays catch up on the next updateDisplayValues call, such as the
     * next tick.
     */
    private final Runnable mDateModeTimeoutRunnable = new Runnable() {

        @Override
        public final void run() {
            mMode = MODE_TIME;
        }
    };

    private final BroadcastReceiver mTimeZoneChangedReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // When the face follows the phone zone, or the chosen military zone name starts with
            // "j", the new phone zone is applied and redrawn; otherwise the fixed military zone
            // stays in force.
            if (!(mShowTimeZone && mTimeFormat == FORMAT_TIME_MILITARY)
                    || mMilitaryTimeZoneName.startsWith("j")) {
                // set to phone default time zone
                mTime.setTimeZone(TimeZone.getDefault());

                updateDisplayValues();
                fireOnDisplayChanged();
            }
        }
    };

    private final ContentObserver mDateTimeFormatObserver = new ContentObserver(new Handler()) {

        @Override
        public final void onChange(boolean selfChange) {
            // The single-argument form is routed to the two-argument one so both callback forms do
            // the same work.
            onChange(selfChange, null);
        }

        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            // Date order always tracks the system, while the time format is re-read only when the
            // preference says to follow it.
            chooseSystemDateFormat();
            if (mUseSystemTimeFormat) {
                chooseSystemTimeFormat();
            }

            updateDisplayValues();
            fireOnDisplayChanged();
        }
    };

    /**
     * Builds the displays, loads every preference and registers the system listeners; displayWidth
     * sizes the seven-segment cells and half of it the fourteen-segment ones. Each constructed
     * face needs a matching destroy call.
     */
    public ClockFace(Context context, int id, float displayWidth, Callback callback) {
        mContext = context;
        mId = id;
        mCallback = callback;

        final String[] keys = new String[]{"announcement_interval", "color", "date_timeout",
                "widget_mode", "show_seconds", "show_time_zone", "style", "time_format", "time_zone"};
        final int keysCount = keys.length;
        // Sized for two entries per short name, one in each direction.
        mKeys = new HashMap<String, String>(keysCount * 2);
        for (int i = 0; i < keysCount; i++) {
            mKeys.put(keys[i], SettingsActivity.createPreferenceKey(mId, keys[i]));
            // Reverse entry, so onSharedPreferencesChanged can turn a full key back into its short
            // name.
            mKeys.put(mKeys.get(keys[i]), keys[i]);
        }

        // Displays must exist before updateFromPreferences, which sets their colours.
        createSegmentDisplays(displayWidth);

        // choose a valid default
        chooseSystemDateFormat();

        // choose valid defaults for all preferences
        updateFromPreferences(PreferenceManager.getDefaultSharedPreferences(context), null);

        // set up for display
        mMode = MODE_TIME;
        updateDisplayValues();

        // register a ContentObserver to update the clock whenever the system
        // date or time format changes
        final ContentResolver contentResolver = mContext.getContentResolver();
        // Both system settings feed the same observer; false limits notification to these exact
        // URIs rather than their descendants.
        Uri uri = Settings.System.getUriFor(Settings.System.DATE_FORMAT);
        contentResolver.registerContentObserver(uri, false, mDateTimeFormatObserver);
        uri = Settings.System.getUriFor(Settings.System.TIME_12_24);
        contentResolver.registerContentObserver(uri, false, mDateTimeFormatObserver);

        // register a BroadcastReceiver to watch for time zone changes
        final IntentFilter timeZoneFilter = new IntentFilter();
        timeZoneFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Registered on mContext, so destroy unregisters it through the same context.
        mContext.registerReceiver(mTimeZoneChangedReceiver, timeZoneFilter);
    }

    /**
     * Since && binds tighter than ||, month comes first when the order starts with M or runs year,
     * month, day; e.g. [y, M, d] and [M, d, y] give M_D, while [d, M, y] and [y, d, M] give D_M.
     */
    private void chooseSystemDateFormat() {
        final char[] dateFormatOrder = DateFormat.getDateFormatOrder(mContext);

        if (dateFormatOrder[0] == 'M' || dateFormatOrder[1] == 'M' && dateFormatOrder[2] == 'd') {
            mDateFormat = FORMAT_DATE_M_D;
        } else {
            mDateFormat = FORMAT_DATE_D_M;
        }
    }

    private void chooseSystemTimeFormat() {
        mTimeFormat = DateFormat.is24HourFormat(mContext) ? FORMAT_TIME_24_HOUR
                : FORMAT_TIME_12_HOUR;
    }

    /**
     * Builds the spoken form of mTime as last set by updateDisplayValues, starting with the
     * tts_prefix text and joining words with single spaces.
     */
    private String createAnnouncementText() {
        final StringBuilder textBuilder = new StringBuilder(
                mContext.getString(R.string.tts_prefix)).append(" ");

        final int minute = mTime.get(Calendar.MINUTE);

        if (mTimeFormat == FORMAT_TIME_12_HOUR) {
            // 1 to 12
            int hour = mTime.get(Calendar.HOUR);
            // Calendar.HOUR runs 0 to 11, so midnight and noon are spoken as 12.
            if (hour == 0) {
                hour = 12;
            }
            textBuilder.append(hour).append(" ");

            // On the hour the AM/PM marker is dropped: 3:00 PM gives prefix, 3, tts_oclock, while
            // 3:05 PM gives prefix, 3, 5 and the short AM/PM name in the default locale.
            if (minute == 0) {
                textBuilder.append(mContext.getString(R.string.tts_oclock));
            } else {
                textBuilder.append(minute).append(" ").append(
                        mTime.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault()));
            }
        } else {
            // 0 to 23
            final int hour = mTime.get(Calendar.HOUR_OF_DAY);
            // Hours below ten get a leading word, tts_oh in 24-hour and tts_zero in military; e.g.
            // 07:00 in 24-hour reads prefix, oh, 7, hundred.
            if (hour < 10) {
                if (mTimeFormat == FORMAT_TIME_24_HOUR) {
                    textBuilder.append(mContext.getString(R.string.tts_oh));
                } else {
                    textBuilder.append(mContext.getString(R.string.tts_zero));
                }
                textBuilder.append(" ");
            }

            // At midnight a zero word follows the leading one, so 00:30 in military reads prefix,
            // zero, zero, 30, hours.
            if (hour == 0) {
                textBuilder.append(mContext.getString(R.string.tts_zero)).append(" ");
            } else {
                textBuilder.append(hour).append(" ");
            }

            if (minute == 0) {
                textBuilder.append(mContext.getString(R.string.tts_hundred));
            } else {
                textBuilder.append(minute);
            }

            if (mTimeFormat == FORMAT_TIME_MILITARY) {
                textBuilder.append(" ").append(mContext.getString(R.string.tts_hours));

                // The zone name is spoken only in the same case where its letter is shown on
                // screen.
                if (mShowTimeZone) {
                    textBuilder.append(" ").append(mMilitaryTimeZoneName);
                }
            }
        }

        return textBuilder.toString();
    }

    /**
     * Reads size ratios from resources; getFraction with base and pbase of 1 returns the raw
     * factor, which SegmentDisplay.Properties scales by the given width.
     */
    private void createSegmentDisplays(float displayWidth) {
        final Resources res = mContext.getResources();

        // common values
        float heightFactor = res.getFraction(R.fraction.seven_segment_display_height, 1, 1);
        float cornerRadiusFactor = res.getFraction(R.fraction.segment_display_corner_radius, 1, 1);
        float segmentDistanceFactor = res.getFraction(R.fraction.segment_display_segment_distance,
                1, 1);
        float segmentWidthFactor = res.getFraction(R.fraction.seven_segment_display_segment_width,
                1, 1);
        int shadowAngle = res.getInteger(R.integer.segment_display_angle);

        // Shared by the four digits and the punctuation cell.
        SegmentDisplay.Properties displayProperties = new SegmentDisplay.Properties(displayWidth,
                heightFactor, cornerRadiusFactor, segmentDistanceFactor, segmentWidthFactor,
                shadowAngle);

        // clone the 7-segment display for the hours and minutes
        final SevenSegmentDisplay sevenSegmentDisplay = new SevenSegmentDisplay(displayProperties);
        mSegmentDisplays.put(DISPLAY_HOUR_1, sevenSegmentDisplay);

        // Each further digit is copy-constructed from the one before it, so all four start from
        // the first one's geometry.
        final SevenSegmentDisplay clonedSevenSegmentDisplay1 = new SevenSegmentDisplay(
                sevenSegmentDisplay);
        mSegmentDisplays.put(DISPLAY_HOUR_2, clonedSevenSegmentDisplay1);

        final SevenSegmentDisplay clonedSevenSegmentDisplay2 = new SevenSegmentDisplay(
                clonedSevenSegmentDisplay1);
        mSegmentDisplays.put(DISPLAY_MINUTE_1, clonedSevenSegmentDisplay2);

        final SevenSegmentDisplay clonedSevenSegmentDisplay3 = new SevenSegmentDisplay(
                clonedSevenSegmentDisplay2);
        mSegmentDisplays.put(DISPLAY_MINUTE_2, clonedSevenSegmentDisplay3);

        final PunctuationDisplay punctuationDisplay = new PunctuationDisplay(displayProperties);
        mSegmentDisplays.put(DISPLAY_PUNCTUATION, punctuationDisplay);

        // set up a 14-segment display for seconds that are shown alphabetically
        heightFactor = res.getFraction(R.fraction.fourteen_segment_display_height, 1, 1);
        segmentWidthFactor = res.getFraction(R.fraction.fourteen_segment_display_segment_width, 1,
                1);
        // The seconds cells get half the width plus their own height and segment-width ratios; the
        // corner, spacing and angle values are reused.
        displayProperties = new SegmentDisplay.Properties(displayWidth / 2f, heightFactor,
                cornerRadiusFactor, segmentDistanceFactor, segmentWidthFactor, shadowAngle);

        final FourteenSegmentDisplay fourteenSegmentDisplay = new FourteenSegmentDisplay(
                displayProperties);
        mSegmentDisplays.put(DISPLAY_SECOND_1, fourteenSegmentDisplay);

        final FourteenSegmentDisplay clonedFourteenSegmentDisplay = new FourteenSegmentDisplay(
                fourteenSegmentDisplay);
        mSegmentDisplays.put(DISPLAY_SECOND_2, clonedFourteenSegmentDisplay);
    }

    /**
     * Stops ticking and removes both listeners registered in the constructor; it must run once per
     * instance, since unregisterReceiver throws for a receiver that is not registered.
     */
    public final void destroy() {
        mClockMechanism.stop();

        mContext.unregisterReceiver(mTimeZoneChangedReceiver);
        mContext.getContentResolver().unregisterContentObserver(mDateTimeFormatObserver);
    }

    /**
     * Passes this face, whose getId tells several faces apart in one listener.
     */
    private void fireOnDisplayChanged() {
        mCallback.onDisplayChanged(this);
    }

    /**
     * Forces mMode to the widget mode before drawing, so a date mode set through toggleMode is
     * replaced here. The bitmap is 4 digit widths + punctuation + 4 seconds widths: a left margin
     * of two seconds widths, then the digits and cells; e.g. digit 40, punctuation 10, seconds 20
     * give width 250, with x running from 40 to 250.
     */
    public final Bitmap getDisplayBitmap() {
        if (mMode != mWidgetMode) {
            mMode = mWidgetMode;
            updateDisplayValues();
        }

        final SegmentDisplay hour1Display = mSegmentDisplays.get(DISPLAY_HOUR_1);
        final int height = hour1Display.getIntrinsicHeight();

        if (mDisplayBitmap == null) {
            // All four digits are taken to be as wide as the first.
            final int width = hour1Display.getIntrinsicWidth() * 4
                    + mSegmentDisplays.get(DISPLAY_PUNCTUATION).getIntrinsicWidth()
                    + mSegmentDisplays.get(DISPLAY_SECOND_1).getIntrinsicWidth() * 4;
            mDisplayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        final Canvas canvas = new Canvas(mDisplayBitmap);
        // The reused bitmap still holds the previous frame, so it is cleared to transparent first.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        SegmentDisplay display;
        // Starting x leaves a margin two seconds cells wide, balancing the two seconds cells on
        // the right.
        float x = mSegmentDisplays.get(DISPLAY_SECOND_1).getIntrinsicWidth() * 2f;

        // draw the first hour display
        display = mSegmentDisplays.get(DISPLAY_HOUR_1);
        display.draw(canvas, x, 0f);
        x += display.getIntrinsicWidth();

        // draw the second hour display
        display = mSegmentDisplays.get(DISPLAY_HOUR_2);
        display.draw(canvas, x, 0f);
        x += display.getIntrinsicWidth();

        // draw the punctuation display
        display = mSegmentDisplays.get(DISPLAY_PUNCTUATION);
        display.draw(canvas, x, 0f);
        x += display.getIntrinsicWidth();

        // draw the first minute display
        display = mSegmentDisplays.get(DISPLAY_MINUTE_1);
        display.draw(canvas, x, 0f);
        x += display.getIntrinsicWidth();

        // draw the second minute display
        display = mSegmentDisplays.get(DISPLAY_MINUTE_2);
        display.draw(canvas, x, 0f);
        x += display.getIntrinsicWidth();

        // draw the first second display
        display = mSegmentDisplays.get(DISPLAY_SECOND_1);
        // Bottom-aligned: the seconds cells may be shorter, so they sit at the bottom edge of the
        // hour-digit height.
        display.draw(canvas, x, height - display.getIntrinsicHeight());
        x += display.getIntrinsicWidth();

        // draw the second second display
        display = mSegmentDisplays.get(DISPLAY_SECOND_2);
        display.draw(canvas, x, height - display.getIntrinsicHeight());

        return mDisplayBitmap;
    }

    public final int getId() {
        return mId;
    }

    /**
     * SparseArray returns null for any id other than the DISPLAY_ constants.
     */
    public final SegmentDisplay getSegmentDisplay(int which) {
        return mSegmentDisplays.get(which);
    }

    /**
     * The incoming key is this face's full key; a miss in mKeys means another face or setting and
     * is ignored. The callback fires even when updateFromPreferences returns false, so colour and
     * style changes still redraw.
     */
    public final void onSharedPreferencesChanged(SharedPreferences sharedPreferences, String key) {
        key = mKeys.get(key);
        if (key != null) {
            if (updateFromPreferences(sharedPreferences, key)) {
                updateDisplayValues();
            }

            fireOnDisplayChanged();
        }
    }

    /**
     * Refreshes mTime and the displays, notifying only when a display reported a change, then
     * checks for an announcement using the just-refreshed mTime.
     */
    @Override
    public final void onClockTick() {
        if (updateDisplayValues()) {
            fireOnDisplayChanged();
        }

        // should we announce the time?
        if (mAnnouncementInterval > 0) {
            final int second = mTime.get(Calendar.SECOND);
            // Announces only on a tick that reads second 0 and a minute that is a multiple of the
            // interval; with 15 that is :00, :15, :30 and :45, and any interval above 59 leaves
            // only :00.
            if (second == 0) {
                final int minute = mTime.get(Calendar.MINUTE);
                if (minute % mAnnouncementInterval == 0) {
                    mCallback.onAnnounceTime(createAnnouncementText());
                }
            }
        }
    }

    /**
     * Writes up to two characters into a pair; extra characters are ignored, so "TUE" shows TU,
     * and an empty string changes nothing. Returns the OR of every setValue and clearValue result;
     * since each call is placed before the ||, every display is still updated after an earlier one
     * reported a change.
     */
    private boolean setDisplayValue(String value, boolean padZeros, int groupId) {
        boolean invalidate = false;

        switch (groupId) {
            case DISPLAY_GROUP_HOURS: {
                final SegmentDisplay display1 = mSegmentDisplays.get(DISPLAY_HOUR_1);
                final SegmentDisplay display2 = mSegmentDisplays.get(DISPLAY_HOUR_2);

                // handle single-digit hours being left padded with a zero or
                // blank
                if (value.length() > 1) {
                    invalidate = display1.setValue(value.charAt(0)) || invalidate;
                    invalidate = display2.setValue(value.charAt(1)) || invalidate;
                } else if (value.length() > 0) {
                    if (padZeros) {
                        invalidate = display1.setValue('0') || invalidate;
                    } else {
                        invalidate = display1.clearValue() || invalidate;
                    }

                    invalidate = display2.setValue(value.charAt(0)) || invalidate;
                }
                break;
            }
            case DISPLAY_GROUP_MINUTES: {
                final SegmentDisplay display1 = mSegmentDisplays.get(DISPLAY_MINUTE_1);
                final SegmentDisplay display2 = mSegmentDisplays.get(DISPLAY_MINUTE_2);

                // handle single-digit minutes being left padded with a zero or
                // blank
                if (value.length() > 1) {
                    invalidate = display1.setValue(value.charAt(0)) || invalidate;
                    invalidate = display2.setValue(value.charAt(1)) || invalidate;
                } else if (value.length() > 0) {
                    if (padZeros) {
                        invalidate = display1.setValue('0') || invalidate;
                        invalidate = display2.setValue(value.charAt(0)) || invalidate;
                    } else {
                        invalidate = display1.setValue(value.charAt(0)) || invalidate;
                        invalidate = display2.clearValue() || invalidate;
                    }
                }
                break;
            }
            case DISPLAY_GROUP_SECONDS: {
                final SegmentDisplay display1 = mSegmentDisplays.get(DISPLAY_SECOND_1);
                final SegmentDisplay display2 = mSegmentDisplays.get(DISPLAY_SECOND_2);

                // handle single-digit seconds being left padded with a zero or
                // blank
                if (value.length() > 1) {
                    invalidate = display1.setValue(value.charAt(0)) || invalidate;
                    invalidate = display2.setValue(value.charAt(1)) || invalidate;
                } else if (value.length() > 0) {
                    if (padZeros) {
                        invalidate = display1.setValue('0') || invalidate;
                        invalidate = display2.setValue(value.charAt(0)) || invalidate;
                    } else {
                        invalidate = display1.setValue(value.charAt(0)) || invalidate;
                        invalidate = display2.clearValue() || invalidate;
                    }
                }
                break;
            }
        }

        return invalidate;
    }

    /**
     * Refreshes first so the displays are current before the first tick.
     */
    public final void start() {
        updateDisplayValues();
        mClockMechanism.start();
    }

    /**
     * Cancels any pending revert; with a positive timeout the face drops back to time mode now,
     * otherwise date mode persists across stop and start.
     */
    public final void stop() {
        mHandler.removeCallbacks(mDateModeTimeoutRunnable);
        if (mDateModeTimeoutMillis > 0) {
            // reset to time mode
            mMode = MODE_TIME;
        }
        mClockMechanism.stop();
    }

    /**
     * A pending revert is cancelled first so an earlier timer cannot cut a new date period short;
     * entering date mode schedules a revert only when the timeout is positive. The callback is not
     * notified here.
     */
    public final void toggleMode() {
        mHandler.removeCallbacks(mDateModeTimeoutRunnable);

        switch (mMode) {
            case MODE_TIME:
                mMode = MODE_DATE;

                if (mDateModeTimeoutMillis > 0) {
                    mHandler.postDelayed(mDateModeTimeoutRunnable, mDateModeTimeoutMillis);
                }
                break;
            case MODE_DATE:
                mMode = MODE_TIME;
                break;
        }

        updateDisplayValues();
    }

    /**
     * Reads the wall clock into mTime, fills all seven displays for mMode and returns whether any
     * display reported a change; onClockTick uses that result to decide whether to notify.
     */
    private boolean updateDisplayValues() {
        boolean invalidate = false;
        String temp;

        // set the current time
        mTime.setTimeInMillis(System.currentTimeMillis());

        // Zero padding of hours and of date numbers applies only in 24-hour and military formats;
        // 12-hour 9:05 shows blank, 9, colon, 0, 5.
        final boolean padZeros = mTimeFormat == FORMAT_TIME_24_HOUR
                || mTimeFormat == FORMAT_TIME_MILITARY;

        int hour, minute, second;
        switch (mMode) {
            case MODE_TIME:
                // The 0 to 11 hour is replaced by HOUR_OF_DAY for 24-hour and military formats.
                hour = mTime.get(Calendar.HOUR);
                second = mTime.get(Calendar.SECOND);

                if (mTimeFormat == FORMAT_TIME_12_HOUR) {
                    if (hour == 0) {
                        hour = 12; // so 12 AM is 12 instead of 0
                    }
                } else {
                    hour = mTime.get(Calendar.HOUR_OF_DAY);
                }

                // The colon shows on even seconds and blanks on odd ones, so it blinks; military
                // never shows it, giving e.g. 1430.
                if (mTimeFormat != FORMAT_TIME_MILITARY && second % 2 == 0) {
                    invalidate = mSegmentDisplays.get(DISPLAY_PUNCTUATION).setValue(':')
                            || invalidate;
                } else {
                    invalidate = mSegmentDisplays.get(DISPLAY_PUNCTUATION).clearValue()
                            || invalidate;
                }

                // Priority for the seconds cells: zone letter in military with zone shown, numeric
                // seconds when enabled outside 12-hour, AM/PM in 12-hour, otherwise blank. So
                // show_seconds has no effect in 12-hour format.
                if (mShowTimeZone && mTimeFormat == FORMAT_TIME_MILITARY) {
                    // Only the first letter of the zone name is used, uppercased and placed in the
                    // first seconds cell.
                    temp = mMilitaryTimeZoneName.substring(0, 1).toUpperCase(Locale.ENGLISH);
                    invalidate = setDisplayValue(temp, false, DISPLAY_GROUP_SECONDS) || invalidate;
                } else if (mShowSeconds && mTimeFormat != FORMAT_TIME_12_HOUR) {
                    // display as a number
                    temp = String.valueOf(second);
                    invalidate = setDisplayValue(temp, true, DISPLAY_GROUP_SECONDS) || invalidate;
                } else {
                    // display as an abbreviated AM or PM
                    if (mTimeFormat == FORMAT_TIME_12_HOUR) {
                        // The English locale fixes the marker text regardless of the phone
                        // language.
                        temp = mTime.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.ENGLISH)
                                .toUpperCase(Locale.ENGLISH);
                        invalidate = setDisplayValue(temp, false, DISPLAY_GROUP_SECONDS)
                                || invalidate;
                    } else {
                        invalidate = mSegmentDisplays.get(DISPLAY_SECOND_1).clearValue()
                                || invalidate;
                        invalidate = mSegmentDisplays.get(DISPLAY_SECOND_2).clearValue()
                                || invalidate;
                    }
                }

                temp = String.valueOf(hour);
                invalidate = setDisplayValue(temp, padZeros, DISPLAY_GROUP_HOURS) || invalidate;

                minute = mTime.get(Calendar.MINUTE);
                temp = String.valueOf(minute);
                invalidate = setDisplayValue(temp, true, DISPLAY_GROUP_MINUTES) || invalidate;
                break;
            case MODE_DATE:
                // A dot separates the two date numbers.
                mSegmentDisplays.get(DISPLAY_PUNCTUATION).setValue('.');

                final int day = mTime.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH counts from 0, so January becomes 1.
                final int month = mTime.get(Calendar.MONTH) + 1;

                // Example for 3 January in D_M: 12-hour shows blank, 3, dot, 1, blank; 24-hour
                // shows 0, 3, dot, 0, 1.
                if (mDateFormat == FORMAT_DATE_M_D) {
                    temp = String.valueOf(month);
                    invalidate = setDisplayValue(temp, padZeros, DISPLAY_GROUP_HOURS) || invalidate;

                    temp = String.valueOf(day);
                    invalidate = setDisplayValue(temp, padZeros, DISPLAY_GROUP_MINUTES)
                            || invalidate;
                } else {
                    temp = String.valueOf(day);
                    invalidate = setDisplayValue(temp, padZeros, DISPLAY_GROUP_HOURS) || invalidate;

                    temp = String.valueOf(month);
                    invalidate = setDisplayValue(temp, padZeros, DISPLAY_GROUP_MINUTES)
                            || invalidate;
                }

                // The weekday abbreviation is cut to two cells, e.g. TUE shows TU.
                temp = mTime.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH)
                        .toUpperCase(Locale.ENGLISH);
                invalidate = setDisplayValue(temp, false, DISPLAY_GROUP_SECONDS) || invalidate;

                break;
        }

        return invalidate;
    }

    /**
     * Applies the setting named by key, or every setting when key is null. Returns true when the
     * digits must be recomputed; the announcement, colour/style and date-timeout blocks return
     * false because they do not change what the digits hold. A single-key call returns right after
     * its block; an update-all pass runs the blocks top to bottom, so later blocks see values set
     * by earlier ones.
     */
    private boolean updateFromPreferences(SharedPreferences sharedPreferences, String key) {
        final boolean updateAll = key == null;

        final Resources res = mContext.getResources();

        if (updateAll || key.equals("announcement_interval")) {
            // Numeric preferences are stored as strings and parsed here.
            mAnnouncementInterval = Integer.parseInt(sharedPreferences.getString(mKeys
                    .get("announcement_interval"), res
                    .getString(R.string.preference_announcement_interval_default)));

            if (!updateAll) {
                return false;
            }
        }

        // Colour and style are read together because the pair decides both the lit and unlit
        // colours.
        if (updateAll || key.equals("color") || key.equals("style")) {
            final String colorName = sharedPreferences.getString(mKeys.get("color"), res
                    .getString(R.string.preference_color_default));
            final String styleName = sharedPreferences.getString(mKeys.get("style"), res
                    .getString(R.string.preference_style_default));

            int displayColor = 0;
            int disabledColor = 0;

            // LED style lights segments in the chosen colour over black; LCD style draws black
            // over the shadow colour. A name not listed here leaves 0, which is fully transparent.
            if (styleName.equals("led")) {
                disabledColor = Color.BLACK;

                if (colorName.equals("blue")) {
                    displayColor = res.getColor(R.color.blue_bright);
                } else if (colorName.equals("purple")) {
                    displayColor = res.getColor(R.color.purple_bright);
                } else if (colorName.equals("green")) {
                    displayColor = res.getColor(R.color.green_bright);
                } else if (colorName.equals("orange")) {
                    displayColor = res.getColor(R.color.orange_bright);
                } else if (colorName.equals("red")) {
                    displayColor = res.getColor(R.color.red_bright);
                } else if (colorName.equals("white")) {
                    displayColor = Color.WHITE;
                }
            } else if (styleName.equals("lcd")) {
                displayColor = Color.BLACK;
                disabledColor = res.getColor(R.color.shadow);
            }

            final SegmentDisplay hour1Display = mSegmentDisplays.get(DISPLAY_HOUR_1);
            hour1Display.setColors(displayColor, disabledColor);
            // The colour list built by the first digit is handed to the other six so all cells
            // match.
            final ColorStateList colors = hour1Display.getColors();

            mSegmentDisplays.get(DISPLAY_HOUR_2).setColors(colors);
            mSegmentDisplays.get(DISPLAY_PUNCTUATION).setColors(colors);
            mSegmentDisplays.get(DISPLAY_MINUTE_1).setColors(colors);
            mSegmentDisplays.get(DISPLAY_MINUTE_2).setColors(colors);
            mSegmentDisplays.get(DISPLAY_SECOND_1).setColors(colors);
            mSegmentDisplays.get(DISPLAY_SECOND_2).setColors(colors);

            if (!updateAll) {
                return false;
            }
        }

        if (updateAll || key.equals("date_timeout")) {
            mDateModeTimeoutMillis = Integer.parseInt(sharedPreferences.getString(mKeys
                    .get("date_timeout"), res
                    .getString(R.string.preference_date_timeout_default)));

            // A new timeout set while already in date mode restarts the revert timer from now.
            if (mMode == MODE_DATE && mDateModeTimeoutMillis > 0) {
                mHandler.removeCallbacks(mDateModeTimeoutRunnable);
                mHandler.postDelayed(mDateModeTimeoutRunnable, mDateModeTimeoutMillis);
            }

            if (!updateAll) {
                return false;
            }
        }

        if (updateAll || key.equals("widget_mode")) {
            // Only the stored widget mode changes; getDisplayBitmap applies it on the next draw.
            mWidgetMode = Integer.parseInt(sharedPreferences.getString(mKeys.get("widget_mode"),
                    res.getString(R.string.preference_widget_mode_default)));

            if (!updateAll) {
                return true;
            }
        }

        if (updateAll || key.equals("show_seconds")) {
            mShowSeconds = sharedPreferences.getBoolean(mKeys.get("show_seconds"),
                    res.getBoolean(R.bool.preference_show_seconds_default));

            if (!updateAll) {
                return true;
            }
        }

        if (updateAll || key.equals("show_time_zone")) {
            mShowTimeZone = sharedPreferences.getBoolean(mKeys.get("show_time_zone"),
                    res.getBoolean(R.bool.preference_show_time_zone_default));

            // update the time zone
            if (mShowTimeZone && mTimeFormat == FORMAT_TIME_MILITARY) {
                mTime.setTimeZone(mMilitaryTimeZone);
            } else {
                // set to phone default time zone
                mTime.setTimeZone(TimeZone.getDefault());
            }

            if (!updateAll) {
                return true;
            }
        }

        if (updateAll || key.equals("time_format")) {
            final int timeFormat = Integer.parseInt(sharedPreferences.getString(mKeys
                    .get("time_format"), res
                    .getString(R.string.preference_time_format_default)));

            // A negative stored value means follow the system setting, which the content observer
            // then keeps current.
            if (timeFormat < 0) {
                mUseSystemTimeFormat = true;
                chooseSystemTimeFormat();
            } else {
                mUseSystemTimeFormat = false;
                mTimeFormat = timeFormat;
            }

            // update the time zone
            if (mShowTimeZone && mTimeFormat == FORMAT_TIME_MILITARY) {
                mTime.setTimeZone(mMilitaryTimeZone);
            } else {
                // set to phone default time zone
                mTime.setTimeZone(TimeZone.getDefault());
            }

            if (!updateAll) {
                return true;
            }
        }

        // "local" keeps the phone zone; any other value is a whole-hour offset, e.g. "3" gives a
        // fixed zone of 10,800,000 ms whose id is that string.
        if (updateAll || key.equals("time_zone")) {
            final String timeZoneOffset = sharedPreferences.getString(mKeys.get("time_zone"), res
                    .getString(R.string.preference_time_zone_default));
            // "local" is the phone's zone; a whole-hour offset is a fixed zone with no daylight
            // saving.
            mMilitaryTimeZone = TimeZone.getDefault();
            if (!timeZoneOffset.equals("local")) {
                final int offsetMillis = Integer.parseInt(timeZoneOffset) * MILLIS_IN_HOUR;
                mMilitaryTimeZone = new SimpleTimeZone(offsetMillis, timeZoneOffset);
            }

            // update the time zone name
            final String[] timeZoneNames = res
                    .getStringArray(R.array.military_time_zone_names);
            final String[] timeZoneValues = res
                    .getStringArray(R.array.preference_time_zone_values);

            final int count = timeZoneNames.length;
            // Scans from the end of the value array; if no value matches, the previous name is
            // kept.
            for (int i = count - 1; i >= 0; i--) {
                if (timeZoneOffset.equals(timeZoneValues[i])) {
                    mMilitaryTimeZoneName = timeZoneNames[i];
                    break;
                }
            }

            // update the time zone
            if (mShowTimeZone && mTimeFormat == FORMAT_TIME_MILITARY) {
                mTime.setTimeZone(mMilitaryTimeZone);
            }

            if (!updateAll) {
                return true;
            }
        }

        return true;
    }

    /**
     * Implemented by the owner of the face: onAnnounceTime gets the text of
     * createAnnouncementText, and onDisplayChanged signals that getDisplayBitmap should be drawn
     * again.
     */
    public interface Callback {
        public void onAnnounceTime(String text);

        public void onDisplayChanged(ClockFace clockFace);
    }
}
