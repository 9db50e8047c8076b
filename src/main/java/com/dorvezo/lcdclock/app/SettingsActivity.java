/*
 * Builds the clock's settings screen, either as a whole activity or as a fragment, and keeps one
 * set of preferences per widget by prefixing keys with a widget id. Both hosts inflate the same
 * preference XML and hand the resulting manager and screen to ActivityAdapter. The adapter renames
 * the setting keys, wires the purchase, social and store entries, and enables or disables options
 * that depend on the time format. It listens to shared-preference changes and to the system
 * 12/24-hour setting so those enabled states follow later edits. Each host calls the adapter's
 * onDestroy from its own onDestroy to release the listeners and the billing helper.
 */
package com.dorvezo.lcdclock.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorvezo.lcdclock.R;
import com.dorvezo.lcdclock.clock.ClockFace;

public final class SettingsActivity extends PreferenceActivity {
	/**
	 * Public keys are the bare names; callers combine them with an id through createPreferenceKey
	 * to reach one widget's stored value.
	 */
	public static final String KEY_WIDGET_MODE = "widget_mode";
	public static final String KEY_APP_WIDGET_DISPLAY_WIDTH = "app_widget_display_width";

	public static final String KEY_ANNOUNCEMENT_INTERVAL = "announcement_interval";
	public static final String KEY_COLOR = "color";
	public static final String KEY_DATE_TIMEOUT = "date_timeout";
	public static final String KEY_KEEP_SCREEN_ON = "keep_screen_on";
	public static final String KEY_SHOW_SECONDS = "show_seconds";
	public static final String KEY_SHOW_TIME_ZONE = "show_time_zone";
	public static final String KEY_STYLE = "style";
	public static final String KEY_TIME_FORMAT = "time_format";
	public static final String KEY_TIME_ZONE = "time_zone";

	/**
	 * About-section keys are never prefixed, so every widget's screen shows the same entries.
	 */
	private static final String KEY_FACEBOOK = "facebook";

	private static final String KEY_LICENSE = "license";

	private static final String KEY_PLAY_STORE = "play_store";

	private static final String KEY_VERSION = "version";

	private static final boolean LEGACY = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

	@SuppressWarnings({ "unused", "SameReturnValue" })
	private static final boolean DEBUG = false;

	private static final String FACEBOOK_ID = "000000000000000";

	/**
	 * Joins id and key with a dot; for example id 7 and "color" give "7.color", and the app-wide
	 * id -1 gives "-1.color".
	 */
	public static String createPreferenceKey(final int id, final String key) {
		return id + "." + key;
	}

	/**
	 * Renames the inflated preference to its id-prefixed key so it reads and writes that widget's
	 * value; later lookups must use the prefixed key. A key missing from the screen makes
	 * findPreference return null and setKey throw.
	 */
	private static Preference updatePreferenceKey(final int id, final PreferenceManager manager, final String key) {
		final Preference preference = manager.findPreference(key);
		preference.setKey(createPreferenceKey(id, key));
		return preference;
	}

	/**
	 * Returns one string from the preference_color_values array, at an index derived from
	 * Math.random().
	 */
	static final String randomColor(final Resources resources) {
		final String[] colorValues = resources.getStringArray(R.array.preference_color_values);
		final int index = (int) Math.floor(Math.random() * (colorValues.length - 1));
		return colorValues[index];
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static final class ActivityAdapter implements SharedPreferences.OnSharedPreferenceChangeListener {
		private int mAppId;
		private Activity mActivity;
		private IABHelper mIABHelper;
		private PreferenceManager mPreferenceManager;
		private PreferenceScreen mPreferenceScreen;

		ActivityAdapter(
			final int appId,
			final Activity activity,
			final PreferenceManager preferenceManager,
			final PreferenceScreen preferenceScreen
		) {
			mAppId = appId;
			mActivity = activity;
			mPreferenceManager = preferenceManager;
			mPreferenceScreen = preferenceScreen;

			final SharedPreferences sharedPreferences = mPreferenceManager.getSharedPreferences();

			// Products

			final String[] productIDs = new String[] {"activate_widget", "remove_ads"};

			// A product whose boolean flag under its own id is true counts as bought and its entry
			// is removed. Otherwise tapping it opens the purchase activity with the id as
			// extra_sku, and the summary shows the price cached under id + "_price", or stays
			// empty until one is stored.
			for (final String productID : productIDs) {
				final Preference preference = mPreferenceManager.findPreference(productID);
				if (sharedPreferences.getBoolean(productID, false)) {
					mPreferenceScreen.removePreference(preference);
				} else {
					final Intent purchaseIntent = new Intent(mActivity, IABPurchaseActivity.class);
					purchaseIntent.putExtra("extra_sku", productID);
					preference.setIntent(purchaseIntent);
					preference.setSummary(sharedPreferences.getString(productID + "_price", new String()));
				}
			}

			mIABHelper = new IABHelper(mActivity, 6, productIDs, false);

			// Widget
			if (mAppId >= 0) {
				// Only a real widget id keeps the widget category and gets a per-widget mode key;
				// with -1 the whole category is removed from the screen.
				updatePreferenceKey(mAppId, mPreferenceManager, KEY_WIDGET_MODE);
			} else {
				final Preference preference = mPreferenceManager.findPreference("category_widget");
				mPreferenceScreen.removePreference(preference);
			}

			// Settings

			updatePreferenceKey(mAppId, mPreferenceManager, KEY_ANNOUNCEMENT_INTERVAL);
			updatePreferenceKey(mAppId, mPreferenceManager, KEY_COLOR);
			updatePreferenceKey(mAppId, mPreferenceManager, KEY_DATE_TIMEOUT);
			updatePreferenceKey(mAppId, mPreferenceManager, KEY_KEEP_SCREEN_ON);
			updatePreferenceKey(mAppId, mPreferenceManager, KEY_SHOW_SECONDS);
			updatePreferenceKey(mAppId, mPreferenceManager, KEY_SHOW_TIME_ZONE);
			updatePreferenceKey(mAppId, mPreferenceManager, KEY_STYLE);
			updatePreferenceKey(mAppId, mPreferenceManager, KEY_TIME_FORMAT);
			updatePreferenceKey(mAppId, mPreferenceManager, KEY_TIME_ZONE);

			// These run after the renames above because each one looks its preference up by the
			// prefixed key; together they set the initial enabled states.
			updateShowSeconds(sharedPreferences);
			updateShowTimeZone(sharedPreferences);
			updateTimeZone(sharedPreferences);

			// About

			// Facebook
			final Preference facebook = mPreferenceManager.findPreference(KEY_FACEBOOK);
			// Tries the social app's page URI first; if no activity can handle it, falls back to
			// the web page. Returning true marks the click as handled.
			facebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					try {
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + FACEBOOK_ID)));
					} catch(final ActivityNotFoundException exception) {
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + FACEBOOK_ID)));
					}
					return true;
				}
			});

			// Play Store
			final Preference playStore = mPreferenceManager.findPreference(KEY_PLAY_STORE);
			// Same fallback for the store listing: the market: scheme first, then the web listing,
			// both built from this app's package name.
			playStore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					final String packageName = mActivity.getPackageName();
					try {
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
					} catch(final ActivityNotFoundException exception) {
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
					}
					return true;
				}
			});

			// License
			final Preference license = mPreferenceManager.findPreference(KEY_LICENSE);
			final Intent licenseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.example/eula.pdf.html"));
			license.setIntent(licenseIntent);

			// Version
			final Preference version = mPreferenceManager.findPreference(KEY_VERSION);
			version.setSummary("1.08");

			// Listens on the same SharedPreferences the screen writes to, so
			// onSharedPreferenceChanged sees each edit.
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);

			final ContentResolver contentResolver = mActivity.getContentResolver();
			// Watches the system 12/24-hour setting because an unset time format falls back to it
			// in updateShowSeconds.
			contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.TIME_12_24), false, mTimeFormatObserver);
		}

		/**
		 * The Handler is created on the constructing thread, so onChange runs there. The
		 * one-argument override forwards to the two-argument one, so both callback forms reach the
		 * same refresh.
		 */
		private final ContentObserver mTimeFormatObserver = new ContentObserver(new Handler()) {
			@Override
			public final void onChange(boolean selfChange) {
				onChange(selfChange, null);
			}

			@Override
			public final void onChange(boolean selfChange, Uri uri) {
				updateShowSeconds(mPreferenceManager.getSharedPreferences());
			}
		};

		/**
		 * Unregisters the time-format observer and this listener, and destroys the billing helper
		 * if one exists; hosts call it from their own onDestroy.
		 */
		private void onDestroy() {
			mActivity.getContentResolver().unregisterContentObserver(mTimeFormatObserver);

			PreferenceManager.getDefaultSharedPreferences(mActivity).unregisterOnSharedPreferenceChangeListener(this);

			if (mIABHelper != null) {
				mIABHelper.destroy();
			}
		}

		@Override
		public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
			// Keys starting with this adapter's id are its own settings. With id 42, a change to
			// "42.time_format" refreshes all three dependent options. A change to
			// "42.show_time_zone" refreshes the seconds option and the time zone picker, since
			// military format disables seconds while the zone is shown.
			if (key.startsWith(String.valueOf(mAppId))) {
				if (key.endsWith(KEY_SHOW_TIME_ZONE)) {
					updateShowSeconds(sharedPreferences);
					updateTimeZone(sharedPreferences);
				} else if (key.endsWith(KEY_TIME_FORMAT)) {
					updateShowSeconds(sharedPreferences);
					updateShowTimeZone(sharedPreferences);
					updateTimeZone(sharedPreferences);
				}
			}
			else if ((key.equals("activate_widget") || key.equals("remove_ads")) && sharedPreferences.getBoolean(key, false)) {
				final Preference preference = mPreferenceManager.findPreference(key);
				if (preference != null) {
					mPreferenceScreen.removePreference(preference);
				}
			}
			else if (key.equals("activate_widget_price")) {
				final Preference preference = mPreferenceManager.findPreference("activate_widget");
				if (preference != null) {
					preference.setSummary(sharedPreferences.getString(key, new String()));
				}
			}
			else if (key.equals("remove_ads_price")) {
				final Preference preference = mPreferenceManager.findPreference("remove_ads");
				if (preference != null) {
					preference.setSummary(sharedPreferences.getString(key, new String()));
				}
			}
		}

		private void updateShowSeconds(final SharedPreferences sharedPreferences) {
			final String timeFormatKey = createPreferenceKey(mAppId, KEY_TIME_FORMAT);
			// "-1" means no explicit choice: fall back to the system 12/24-hour setting.
			int timeFormat = Integer.parseInt(sharedPreferences.getString(timeFormatKey, "-1"));
			// Example: nothing stored yields -1; with the system in 24-hour mode the format
			// becomes FORMAT_TIME_24_HOUR, so seconds are enabled below. A stored value that is
			// not an integer string makes parseInt throw.
			if (timeFormat < 0) {
				if (DateFormat.is24HourFormat(mActivity)) {
					timeFormat = ClockFace.FORMAT_TIME_24_HOUR;
				} else {
					timeFormat = ClockFace.FORMAT_TIME_12_HOUR;
				}
			}

			final String showSecondsKey = createPreferenceKey(mAppId, KEY_SHOW_SECONDS);
			final Preference showSecondsPreference = mPreferenceManager.findPreference(showSecondsKey);
			// Seconds can only be shown in 24-hour and military formats; in military format they
			// are also disabled while the time zone is shown.
			if (timeFormat == ClockFace.FORMAT_TIME_24_HOUR || timeFormat == ClockFace.FORMAT_TIME_MILITARY) {
				final String showTimeZoneKey = createPreferenceKey(mAppId, KEY_SHOW_TIME_ZONE);
				if (timeFormat == ClockFace.FORMAT_TIME_MILITARY && sharedPreferences.getBoolean(showTimeZoneKey, mActivity.getResources().getBoolean(R.bool.preference_show_time_zone_default))) {
					showSecondsPreference.setEnabled(false);
				} else {
					showSecondsPreference.setEnabled(true);
				}
				// Clears the explanation that is shown while seconds are unavailable.
				showSecondsPreference.setSummary("");
			} else {
				showSecondsPreference.setEnabled(false);
				showSecondsPreference.setSummary(R.string.summary_show_seconds);
			}
		}

		private void updateShowTimeZone(final SharedPreferences sharedPreferences) {
			final String timeFormatKey = createPreferenceKey(mAppId, KEY_TIME_FORMAT);
			// Unlike the seconds check, an unset format stays -1 here, so the time zone option is
			// only enabled once military format is stored explicitly.
			final int timeFormat = Integer.parseInt(sharedPreferences.getString(timeFormatKey, "-1"));

			final String showTimeZoneKey = createPreferenceKey(mAppId, KEY_SHOW_TIME_ZONE);
			final Preference showTimeZonePreference = mPreferenceManager.findPreference(showTimeZoneKey);

			if (timeFormat == ClockFace.FORMAT_TIME_MILITARY) {
				showTimeZonePreference.setEnabled(true);
				showTimeZonePreference.setSummary("");
			} else {
				showTimeZonePreference.setEnabled(false);
				showTimeZonePreference.setSummary(R.string.summary_show_time_zone);
			}
		}

		private void updateTimeZone(final SharedPreferences sharedPreferences) {
			final String timeFormatKey = createPreferenceKey(mAppId, KEY_TIME_FORMAT);
			// Reads the same stored format as updateShowTimeZone, with no system fallback.
			final int timeFormat = Integer.parseInt(sharedPreferences.getString(timeFormatKey, "-1"));

			final String timeZoneKey = createPreferenceKey(mAppId, KEY_TIME_ZONE);
			final Preference timeZonePreference = mPreferenceManager.findPreference(timeZoneKey);

			final String showTimeZoneKey = createPreferenceKey(mAppId, KEY_SHOW_TIME_ZONE);

			// The time zone picker is enabled only when military format is stored and showing the time
			// zone is on, using the resource default if that flag is unset.
			if (timeFormat == ClockFace.FORMAT_TIME_MILITARY && sharedPreferences.getBoolean(showTimeZoneKey, mActivity.getResources().getBoolean(R.bool.preference_show_time_zone_default))) {
				timeZonePreference.setEnabled(true);
			} else {
				timeZonePreference.setEnabled(false);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static final class ActivityFragment extends PreferenceFragment {
		/**
		 * Packs the widget id and display metadata into the fragment arguments; only app_id is
		 * read in this class, in onCreate. Pass -1 for the app-wide settings.
		 */
		static ActivityFragment newInstance(int appId) {
			final ActivityFragment fragment = new ActivityFragment();

			final Bundle args = new Bundle();
			args.putInt("app_id", appId);
			args.putString("tag", "settings");
			args.putString("parent", "launcher");
			args.putInt("icon", R.drawable.ic_settings);
			args.putInt("title", R.string.title_settings);
			fragment.setArguments(args);
			return fragment;
		}

		private ActivityAdapter mActivityAdapter;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			final int appId = getArguments().getInt("app_id");
			// The screen must be inflated before the adapter is built, because the adapter renames
			// and removes entries of it.
			addPreferencesFromResource(R.xml.preferences_settings);
			mActivityAdapter = new ActivityAdapter(appId, getActivity(), getPreferenceManager(), getPreferenceScreen());
		}

		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Wraps the standard preference list in a vertical layout topped by an empty view as
			// tall as the action bar, which pushes the list below the bar. The height is read at
			// the moment the view is created.
			final LinearLayout linearLayout = new LinearLayout(getActivity());
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			{
				final View view = new View(getActivity());
				final int height = getActivity().getActionBar().getHeight();
				final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
				linearLayout.addView(view, layoutParams);
			}

			{
				final View view = super.onCreateView(inflater, container, savedInstanceState);
				final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				linearLayout.addView(view, layoutParams);
			}

			return linearLayout;
		}

		@Override
		public final void onDestroy() {
			// Releases the adapter's registrations before the fragment itself is torn down.
			mActivityAdapter.onDestroy();

			super.onDestroy();
		}
	}

	private ActivityAdapter mActivityAdapter;

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 stands for the app-wide settings and is used when no widget id is passed.
		int appId = -1;

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// The invalid-widget sentinel is also mapped to -1, so the adapter sees either -1 or a
		// real widget id.
		if (appId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			appId = -1;
		}

		setTitle(R.string.title_settings);
		// Inflated before the adapter is built, which renames and removes entries of this screen.
		addPreferencesFromResource(R.xml.preferences_settings);
		mActivityAdapter = new ActivityAdapter(appId, this, getPreferenceManager(), getPreferenceScreen());
	}

	@Override
	protected final void onDestroy() {
		// Releases the adapter's registrations when the activity goes away, before the superclass
		// cleanup.
		mActivityAdapter.onDestroy();

		super.onDestroy();
	}
}
