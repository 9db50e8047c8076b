/*
 * Shows the clock face and its settings, using framework fragments from Honeycomb on and, on older
 * versions (LEGACY), a single layout whose lifecycle the activity forwards by hand. In both paths
 * an ActivityAdapter owns the ClockFace, text-to-speech, banner ad and purchase helper, and is fed
 * onCreateView, onResume/onPause and onDestroy by its host, either this activity or
 * ActivityFragment. Each fragment stores its tag, parent, icon and title in its arguments;
 * onFragmentChanged reads them to set up the action bar after each back stack change or plain
 * replace. The launcher fragment hides system UI after a delay and reschedules that on taps, menu
 * closing and UI visibility changes.
 */
package com.dorvezo.lcdclock.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorvezo.lcdclock.R;
import com.dorvezo.lcdclock.clock.ClockFace;
import com.dorvezo.lcdclock.lcd.SegmentDisplay;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;

public class LauncherActivity extends Activity {
    private static final boolean DEBUG = false;

    /**
     * Selects the pre-Honeycomb path everywhere: no fragments, the menu built by the activity,
     * settings in a separate activity, and the adapter's lifecycle calls made from this activity.
     */
    private static final boolean LEGACY = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    static final String TAG_LAUNCHER = "launcher";
    static final String TAG_SETTINGS = "settings";

    private ActivityAdapter mActivityAdapter;
    /**
     * -1 means no widget id. Changed preference keys are matched against its decimal string, e.g.
     * the prefix "-1" when launched without a widget id.
     */
    private int mAppId = -1;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // Folds INVALID_APPWIDGET_ID into -1, so extras without an id and a missing extras
            // bundle end up with the same value.
            if (mAppId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                mAppId = -1;
            }
        }

        // On recreation the fragment manager restores the fragments, so the launcher fragment is
        // only shown on the first create; the back stack listener belongs to this activity's
        // fragment manager and is added on every create.
        if (LEGACY) {
            setContentView(R.layout.clock_app);
            mActivityAdapter = new ActivityAdapter(this, mAppId);
            mActivityAdapter.onCreateView(findViewById(R.id.clock_face));
        } else {
            // Show the clock
            if (savedInstanceState == null) {
                showFragment(TAG_LAUNCHER, false);
            }

            // Handle back stack changes
            getFragmentManager().addOnBackStackChangedListener(
                    new FragmentManager.OnBackStackChangedListener() {
                        @Override
                        public void onBackStackChanged() {
                            // After a pop, the fragment now in the content container is the one
                            // shown, so its arguments drive the action bar.
                            Fragment fragment = getFragmentManager().findFragmentById(
                                    android.R.id.content);
                            onFragmentChanged(fragment);
                        }
                    });
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        if (!LEGACY) {
            // On newer versions the launcher fragment inflates the menu itself through
            // setHasOptionsMenu, so the activity adds nothing here.
            return false;
        }

        mActivityAdapter.onCreateOptionsMenu(menu, getMenuInflater());
        return true;
    }

    @Override
    protected final void onDestroy() {
        if (LEGACY) {
            mActivityAdapter.onDestroy();
        }
        super.onDestroy();
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void onFragmentChanged(Fragment fragment) {
        // Missing int arguments read as 0, which the checks below take as "no icon" or "no title".
        // The launcher fragment sets no "parent", so Up is turned off while it is shown.
        Bundle arguments = fragment.getArguments();
        ActionBar actionBar = getActionBar();

        String parentTag = arguments.getString("parent");
        int icon = arguments.getInt("icon");
        int titleId = arguments.getInt("title");

        actionBar.setDisplayHomeAsUpEnabled(parentTag != null);
        // Icon and home button settings are applied only on API 14 through 20; other versions keep
        // their default action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setDisplayShowHomeEnabled(icon != 0);
            actionBar.setHomeButtonEnabled(parentTag != null);
            if (icon != 0) {
                actionBar.setIcon(icon);
            }
        }
        if (titleId != 0) {
            actionBar.setTitle(getResources().getString(titleId));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                FragmentManager fragmentManager = getFragmentManager();
                Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
                Bundle args = fragment.getArguments();
                String tag = args.getString("tag");
                String parent = args.getString("parent");

                // Up first pops back to the parent's named entry. If the parent is not on the back
                // stack, this fragment's own entry is popped inclusively, and the parent is
                // created only if no fragment with its tag exists.
                if (!fragmentManager.popBackStackImmediate(parent, 0)) {
                    fragmentManager.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    // No back stack. Must create parent fragment
                    if (fragmentManager.findFragmentByTag(parent) == null) {
                        showFragment(parent, false);
                    }
                }
                return true;
            }
            case R.id.action_settings: {
                if (LEGACY) {
                    // Without fragments, settings open as their own activity and get the widget
                    // id, or -1.
                    Intent intent = new Intent(this, SettingsActivity.class);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppId);
                    startActivity(intent);
                } else {
                    showFragment(TAG_SETTINGS, true);
                }
                return true;
            }
        }

        return false;
    }

    @Override
    protected final void onPause() {
        if (LEGACY) {
            mActivityAdapter.onPause();
        }
        super.onPause();
    }

    @Override
    protected final void onResume() {
        if (LEGACY) {
            mActivityAdapter.onResume();
        }
        super.onResume();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showFragment(String tag, boolean addToBackStack) {
        Fragment fragment = null;

        if (tag.equals(TAG_LAUNCHER)) {
            // Both fragments get the same widget id, so the settings they edit and the clock they
            // show use the same preference keys.
            fragment = ActivityFragment.newInstance(mAppId);
        } else if (tag.equals(TAG_SETTINGS)) {
            fragment = SettingsActivity.ActivityFragment.newInstance(mAppId);
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, fragment, tag);
        if (addToBackStack) {
            // Entries are named by tag, which is what the popBackStackImmediate calls in
            // onOptionsItemSelected look up.
            transaction.addToBackStack(tag);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        } else {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        }
        transaction.commit();

        if (!addToBackStack) {
            // A replace with no back stack entry does not fire the back stack listener, so the
            // action bar is updated here directly; back stack transactions are handled by the
            // listener after they run.
            onFragmentChanged(fragment);
        }
    }

    /**
     * Hosts the clock on the fragment path. It creates its own ActivityAdapter in onCreate, builds
     * the view in onCreateView, and runs a Handler timer that enters fullscreen
     * mFullscreenDelayMillis after the last interaction.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static final class ActivityFragment extends Fragment {
        private ActivityAdapter mActivityAdapter;

        private int mFullscreenDelayMillis;
        private Handler mHandler = new Handler();
        private Runnable mFullscreenRunnable = new Runnable() {
            @Override
            public void run() {
                setFullscreen(true);
            }
        };

        /**
         * Cancels the pending fullscreen switch while the action bar menu is shown, and schedules
         * it again with the full delay once the menu closes.
         */
        private ActionBar.OnMenuVisibilityListener mOnMenuVisibilityListener
                = new ActionBar.OnMenuVisibilityListener() {
            @Override
            public void onMenuVisibilityChanged(boolean isVisible) {
                mHandler.removeCallbacks(mFullscreenRunnable);
                if (!isVisible) {
                    mHandler.postDelayed(mFullscreenRunnable, mFullscreenDelayMillis);
                }
            }
        };

        /**
         * Arguments survive recreation, so onCreate reads appId from them rather than from a
         * field. No "parent" is set, so the action bar shows no Up for this fragment.
         */
        static ActivityFragment newInstance(int appId) {
            ActivityFragment fragment = new ActivityFragment();
            Bundle arguments = new Bundle();

            arguments.putString("tag", TAG_LAUNCHER);
            arguments.putInt("appId", appId);
            arguments.putInt("title", R.string.title_app);
            fragment.setArguments(arguments);

            return fragment;
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle bundle = getArguments();

            int appId = bundle.getInt("appId");

            mActivityAdapter = new ActivityAdapter(getActivity(), appId);

            setHasOptionsMenu(true);

            mFullscreenDelayMillis = getResources().getInteger(R.integer.fullscreen_delay);
        }

        @Override
        public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            mActivityAdapter.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
            // The tap listener is set here for the fragment path; on LEGACY the adapter sets its
            // own listener in onCreateView instead.
            View contentView = inflater.inflate(R.layout.clock_app, null);
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Below Jelly Bean, fullscreen only hides the action bar, so a tap shows it
                    // again. On later versions the system clears the hide flags on touch, and the
                    // visibility listener set in onResume reschedules the hide.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        setFullscreen(false);
                    }

                    // Each tap restarts the countdown, so the bars hide one full delay after the
                    // last tap rather than the first.
                    mHandler.removeCallbacks(mFullscreenRunnable);
                    mHandler.postDelayed(mFullscreenRunnable, mFullscreenDelayMillis);

                    mActivityAdapter.toggleMode();
                }
            });
            mActivityAdapter.onCreateView(contentView);

            return contentView;
        }

        @Override
        public final void onDestroy() {
            mActivityAdapter.onDestroy();
            super.onDestroy();
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public final void onPause() {
            // The menu and system UI listeners live only between onResume and onPause, and the
            // pending runnable is removed so it cannot change the view of a paused fragment.
            getActivity().getActionBar().removeOnMenuVisibilityListener(mOnMenuVisibilityListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getView().setOnSystemUiVisibilityChangeListener(null);
            }

            mHandler.removeCallbacks(mFullscreenRunnable);

            mActivityAdapter.onPause();
            super.onPause();
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public final void onResume() {
            super.onResume();
            mActivityAdapter.onResume();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Each resume starts with the bars shown and the layout flags set; the hide is
                // then posted with the full delay below.
                setFullscreen(false);
                getView().setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                // Only a visibility change that clears SYSTEM_UI_FLAG_FULLSCREEN,
                                // i.e. the system bars coming back, schedules another hide.
                                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                    mHandler.postDelayed(mFullscreenRunnable, mFullscreenDelayMillis);
                                }
                            }
                        });
            }

            getActivity().getActionBar().addOnMenuVisibilityListener(mOnMenuVisibilityListener);
            mHandler.postDelayed(mFullscreenRunnable, mFullscreenDelayMillis);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        private void setFullscreen(boolean fullscreen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The layout flags are set in both states, so content is laid out as if the bars
                // were hidden and does not shift when they appear or go.
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                if (fullscreen) {
                    uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
                getView().setSystemUiVisibility(uiOptions);
            } else {
                ActionBar actionBar = getActivity().getActionBar();
                if (fullscreen) {
                    actionBar.hide();
                } else {
                    actionBar.show();
                }
            }
        }
    }

    /**
     * Shared by both paths. As the ClockFace callback it speaks time announcements, and as a
     * preference listener, registered in the constructor and removed in onDestroy, it passes this
     * widget's changes to the view and clock face.
     */
    private static final class ActivityAdapter implements ClockFace.Callback,
            SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * The notification stream is passed both for volume keys and for speech, so the volume keys
         * adjust the volume of the spoken time.
         */
        private static final int TTS_STREAM = AudioManager.STREAM_NOTIFICATION;
        /**
         * Progress callbacks carrying any other utterance id are ignored when updating
         * mTTSUtteranceComplete.
         */
        private static final String UTTERANCE_ID = "lcd_clock";

        private AdView mAdView;
        private Activity mActivity;
        private int mAppId;
        private ClockFace mClockFace;
        private View mContentView;
        private IABHelper mIABHelper;
        private TextToSpeech mTextToSpeech;
        private Bundle mTTSParams;
        private HashMap<String, String> mTTSLegacyParams;
        /**
         * Set only after the engine reports SUCCESS in onInit; the speech params are built in the
         * same step.
         */
        private boolean mTTSInitialised = false;
        private boolean mTTSUtteranceComplete = true;

        ActivityAdapter(Activity activity, int appId) {
            mActivity = activity;
            mAppId = appId;

            mActivity.setVolumeControlStream(TTS_STREAM);

            float displayWidth;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                displayWidth = ((WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getWidth();
            } else {
                Point size = new Point();
                ((WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getSize(size);
                displayWidth = size.x;
            }
            Resources r = mActivity.getResources();
            float clockFaceHorizontalPadding
                    = r.getDimension(R.dimen.app_clock_face_padding) * 2f;
            // Worked example: a 1080 px wide display with a 16 px padding dimension gives 1080 -
            // 32 = 1048. getFraction scales a plain percentage by that base, so 80% would give
            // 838.4; a parent-relative fraction would use the base of 0 and give 0.
            int maxWidth = Math.round(displayWidth - clockFaceHorizontalPadding);
            displayWidth = r.getFraction(R.fraction.app_segment_display_width, maxWidth, 0);

            mClockFace = new ClockFace(mActivity, mAppId, displayWidth, this);

            // Engine start is asynchronous. If onInit reports anything other than SUCCESS,
            // initialiseTTS never runs and the speak params stay null.
            mTextToSpeech = new TextToSpeech(mActivity, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        initialiseTTS();
                    }
                }
            });

            PreferenceManager.getDefaultSharedPreferences(mActivity)
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        void initialiseTTS() {
            // The old listener reports only completion. The newer one also reports start, so the
            // flag goes false on start and back to true on done or on either error callback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                mTextToSpeech.setOnUtteranceCompletedListener(
                        new TextToSpeech.OnUtteranceCompletedListener() {
                            @Override
                            public void onUtteranceCompleted(String keyId) {
                                if (keyId.equals(UTTERANCE_ID)) {
                                    mTTSUtteranceComplete = true;
                                }
                            }
                        });
            } else {
                mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String s) {
                        if (s.equals(UTTERANCE_ID)) {
                            mTTSUtteranceComplete = false;
                        }
                    }

                    @Override
                    public void onDone(String s) {
                        if (s.equals(UTTERANCE_ID)) {
                            mTTSUtteranceComplete = true;
                        }
                    }

                    @Override
                    public void onError(String s) {
                        if (s.equals(UTTERANCE_ID)) {
                            mTTSUtteranceComplete = true;
                        }
                    }

                    @Override
                    public void onError(String s, int errorCode) {
                        if (s.equals(UTTERANCE_ID)) {
                            mTTSUtteranceComplete = true;
                        }
                    }
                });
            }

            // Before Lollipop the stream and utterance id travel in the legacy map; from Lollipop
            // the id is a separate speak() argument, so the Bundle holds only the stream.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mTTSLegacyParams = new HashMap<>();
                mTTSLegacyParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(TTS_STREAM));
                mTTSLegacyParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTTERANCE_ID);
            } else {
                mTTSParams = new Bundle();
                mTTSParams.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, TTS_STREAM);
            }

            mTTSInitialised = true;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @SuppressWarnings("deprecation")
        @Override
        public void onAnnounceTime(String time) {
            // QUEUE_FLUSH drops any announcement still being spoken, so only the newest time is
            // heard.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mTextToSpeech.speak(time, TextToSpeech.QUEUE_FLUSH, mTTSLegacyParams);
            } else {
                mTextToSpeech.speak(time, TextToSpeech.QUEUE_FLUSH, mTTSParams, UTTERANCE_ID);
            }
        }

        void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.options, menu);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        void onCreateView(View contentView) {
            mContentView = contentView;
            if (LEGACY) {
                mContentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        toggleMode();
                    }
                });
            }

            // On LEGACY this view is the activity's own layout; on the fragment path it is the
            // view the fragment just inflated.
            mAdView = mContentView.findViewById(R.id.adView);

            Resources resources = mActivity.getResources();
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(mActivity);
            // With "remove_ads" set, the banner is hidden and never loaded. onPause, onResume and
            // onDestroy test visibility, so only a loaded ad view gets pause, resume and destroy.
            if (prefs.getBoolean("remove_ads", false)) {
                mAdView.setVisibility(View.GONE);
            } else {
                mAdView.setVisibility(View.VISIBLE);

                // Load banner ad
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
            // The view is made again on each return from settings; the earlier helper is released.
            if (mIABHelper != null) {
                mIABHelper.destroy();
            }
            // Uses the same "remove_ads" string that the preference check above reads.
            mIABHelper = new IABHelper(mActivity, 4, "remove_ads", false);

            // Setup displays
            ImageView segmentDisplayView;
            SegmentDisplay segmentDisplay = mClockFace.getSegmentDisplay(0);
            int minCharacterPadding
                    = resources.getDimensionPixelSize(R.dimen.app_segment_display_min_character_padding);
            // The drawable's blank width beyond one character is taken off the minimum padding,
            // and half of the rest goes on each side. Example: minimum 12 px, intrinsic width 50,
            // character width 44 gives 12 - 6 = 6, so 3 px per side; a result of 0 or less becomes
            // 0.
            minCharacterPadding -= (int)(segmentDisplay.getIntrinsicWidth()
                    - segmentDisplay.getCharacterWidth());
            if (minCharacterPadding > 0) {
                minCharacterPadding /= 2;
            } else {
                minCharacterPadding = 0;
            }

            // Hour 1
            segmentDisplayView = mContentView.findViewById(R.id.hour_1);
            // The outer edges, hour 1's left and second 2's right, get no padding.
            segmentDisplayView.setPadding(0, 0, minCharacterPadding, 0);
            segmentDisplayView.setImageDrawable(mClockFace.getSegmentDisplay(0));

            // Hour 2
            segmentDisplayView = mContentView.findViewById(R.id.hour_2);
            segmentDisplayView.setPadding(minCharacterPadding, 0, minCharacterPadding, 0);
            segmentDisplayView.setImageDrawable(mClockFace.getSegmentDisplay(1));

            // Punctuation
            segmentDisplayView = mContentView.findViewById(R.id.punctuation);
            segmentDisplayView.setPadding(minCharacterPadding, 0, minCharacterPadding, 0);
            segmentDisplayView.setImageDrawable(mClockFace.getSegmentDisplay(2));

            // Minute 1
            segmentDisplayView = mContentView.findViewById(R.id.minute_1);
            segmentDisplayView.setPadding(minCharacterPadding, 0, minCharacterPadding, 0);
            segmentDisplayView.setImageDrawable(mClockFace.getSegmentDisplay(3));

            // Minute 2
            segmentDisplayView = mContentView.findViewById(R.id.minute_2);
            segmentDisplayView.setPadding(minCharacterPadding, 0, minCharacterPadding, 0);
            segmentDisplayView.setImageDrawable(mClockFace.getSegmentDisplay(4));

            // Second 1
            segmentDisplayView = mContentView.findViewById(R.id.second_1);
            // The two seconds digits share only half the gap on their inner sides, so they sit
            // closer together than the other characters.
            segmentDisplayView.setPadding(minCharacterPadding, 0, minCharacterPadding / 2, 0);
            segmentDisplayView.setImageDrawable(mClockFace.getSegmentDisplay(5));

            // Second 2
            segmentDisplayView = mContentView.findViewById(R.id.second_2);
            segmentDisplayView.setPadding(minCharacterPadding / 2, 0, 0, 0);
            segmentDisplayView.setImageDrawable(mClockFace.getSegmentDisplay(6));

            // Both updates write to mContentView, so they run only after it has been stored above.
            updateBackground(resources, prefs);

            updateKeepScreenOn(resources, prefs);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public final void onDisplayChanged(ClockFace clockFace) {
        }

        void onDestroy() {
            mClockFace.destroy();
            mTextToSpeech.shutdown();
            PreferenceManager.getDefaultSharedPreferences(mActivity)
                    .unregisterOnSharedPreferenceChangeListener(this);
            if (mIABHelper != null) {
                mIABHelper.destroy();
            }

            // An ad view that was never loaded stays GONE and is not destroyed.
            if (mAdView.getVisibility() == View.VISIBLE) {
                mAdView.destroy();
            }
        }

        void onPause() {
            mClockFace.stop();
            if (mAdView.getVisibility() == View.VISIBLE) {
                mAdView.pause();
            }
        }

        void onResume() {
            mClockFace.start();
            if (mAdView.getVisibility() == View.VISIBLE) {
                mAdView.resume();
            }
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Removed keys, for which contains is false, are skipped, and so are keys without this
            // widget id's prefix. Keep-screen-on is handled by itself; color and style keys also
            // refresh the background, and every other matching key goes to the clock face.
            if (prefs.contains(key) && key.startsWith(String.valueOf(mAppId))) {
                Resources r = mActivity.getResources();
                if (key.endsWith("keep_screen_on")) {
                    updateKeepScreenOn(r, prefs);
                } else {
                    if (key.endsWith("color") || key.endsWith("style")) {
                        updateBackground(r, prefs);
                    }
                    mClockFace.onSharedPreferencesChanged(prefs, key);
                }
            }
        }

        private void toggleMode() {
            mClockFace.toggleMode();
        }

        private void updateBackground(Resources resources, SharedPreferences prefs) {
            String colorKey = SettingsActivity.createPreferenceKey(mAppId, "color");
            // On first use a random color is stored and the background is left unchanged for now.
            // apply() notifies the listener on the main thread, and if the stored key passes the
            // prefix and suffix test in onSharedPreferenceChanged, this method runs again and
            // takes the else branch.
            if (!prefs.contains(colorKey)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(colorKey, SettingsActivity.randomColor(resources));
                editor.apply();
            } else {
                String color = prefs.getString(colorKey,
                        resources.getString(R.string.preference_color_default));
                String style = prefs.getString(SettingsActivity.createPreferenceKey(mAppId, "style"),
                        resources.getString(R.string.preference_style_default));
                // LED style gets the black background whatever the color. LCD style picks its
                // background by color. Any other style, or an LCD color not listed, leaves the
                // background transparent.
                int bgColor = Color.TRANSPARENT;
                if (style.equals("led")) {
                    bgColor = resources.getColor(R.color.black_bright);
                } else if (style.equals("lcd")) {
                    if (color.equals("blue")) {
                        bgColor = resources.getColor(R.color.blue_bright);
                    } else if (color.equals("purple")) {
                        bgColor = resources.getColor(R.color.purple_bright);
                    } else if (color.equals("green")) {
                        bgColor = resources.getColor(R.color.green_bright);
                    } else if (color.equals("orange")) {
                        bgColor = resources.getColor(R.color.orange_bright);
                    } else if (color.equals("red")) {
                        bgColor = resources.getColor(R.color.red_bright);
                    } else if (color.equals("white")) {
                        bgColor = Color.WHITE;
                    }
                }
                mContentView.setBackgroundColor(bgColor);
            }
        }

        private void updateKeepScreenOn(Resources resources, SharedPreferences prefs) {
            // When the key was never set, the resource default decides.
            String key = SettingsActivity.createPreferenceKey(mAppId, "keep_screen_on");
            boolean keepScreenOn = prefs.getBoolean(key,
                    resources.getBoolean(R.bool.preference_keep_screen_on_default));

            mContentView.setKeepScreenOn(keepScreenOn);
        }
    }
}
