/*
 * Robolectric tests that start the scope's MainActivity and follow it into the settings, feedback
 * and onboarding screens, checking what each screen stores and what it changes back on the scope.
 * The tests share the default SharedPreferences, where isFirstRun decides whether starting the
 * scope also starts the onboarding, and the static display fields of Trace and OscilloscopeView,
 * which settings write and restoreScopeDefaults puts back after every test. Feedback is written to
 * the database reference at android/feedback and read back from there to check what was stored.
 */
package com.selrora.minis;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.FirebaseDatabase;
import com.jaredrummler.android.colorpicker.ColorPreference;
import com.selrora.minis.oscilloscope.MeasurementView;
import com.selrora.minis.oscilloscope.OscilloscopeView;
import com.selrora.minis.oscilloscope.Trace;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings, feedback and onboarding, each reached from the scope as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The app's default preferences, the store the settings screen, the feedback contact and the
     * first-run flag are checked against.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void restoreScopeDefaults() { // the settings test changes statics that other tests read
        // These statics outlive the activity, so without this reset the 4, 8, 6 and Sinc values
        // set in the settings test would carry into later tests in the same JVM.
        Trace.persistCount = Trace.historyDepth = 1;
        Trace.lineWidth = 2f;
        OscilloscopeView.sincInterpolation = false;
    }

    /**
     * setup() runs create, start and resume; the 3 s of main-looper time then let start-up work
     * posted with delays run, such as queuing the onboarding on a first run.
     */
    private ActivityController<MainActivity> startScope() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        return controller;
    }

    @Test
    public void settingsOpenFromMenuAndButtonShowSummariesAndApplyLive() {
        // With the first run marked done, MainActivity queues no onboarding intent, so the next
        // started activity is the one the menu item starts.
        prefs.edit().putBoolean("isFirstRun", false).commit();
        ActivityController<MainActivity> scope = startScope();
        MainActivity main = scope.get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // getNextStartedActivity consumes the queued intent; this one is kept to build the
        // settings activity below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The button path is checked the same way; its intent is only consumed.
        main.findViewById(R.id.osc_settings_fab).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The scope activity stays alive while settings run, so each preference change below must
        // reach its views and statics at once, without the scope being recreated.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Lets the preference fragment's transaction commit before it is looked up.
        shadowOf(getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference persistence = (ListPreference) fragment.findPreference("persistence");
        // The summary follows the value: "Off" for the stored default, then "4" once the list
        // value is set to "4".
        assertEquals("Off", persistence.getSummary().toString());
        persistence.setValue("4");
        assertEquals("4", persistence.getSummary().toString());
        ((ListPreference) fragment.findPreference("average")).setValue("8");
        ((ListPreference) fragment.findPreference("trace_thickness")).setValue("6");
        ((ListPreference) fragment.findPreference("interpolation")).setValue("Sinc");
        ((ListPreference) fragment.findPreference("default_locale")).setValue("tr");
        ((ColorPreference) fragment.findPreference("background_color")).onColorSelected(0, 0xFF102030);
        ((CheckBoxPreference) fragment.findPreference("measure_mean")).setChecked(false);
        ((CheckBoxPreference) fragment.findPreference("show_toolbar_labels")).setChecked(false);

        // The list values arrive as strings and end up as numbers in the statics: "4", "8" and "6"
        // become 4, 8 and 6f, and "Sinc" turns sinc interpolation on.
        assertEquals(4, Trace.persistCount);
        assertEquals(8, Trace.historyDepth);
        assertEquals(6f, Trace.lineWidth, 0f);
        assertTrue(OscilloscopeView.sincInterpolation);
        MeasurementView measurements = main.findViewById(R.id.osc_measurements_view);
        assertFalse(measurements.showMean);
        // Turning toolbar labels off hides the trigger text with GONE, not INVISIBLE.
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_trigger_text).getVisibility());
        assertEquals(0xFF102030, ((ColorDrawable) main.findViewById(R.id.oscilloscope_view).getBackground()).getColor());
        // The locale is checked only after a pause and resume, standing for the return from
        // settings, since that is where the scope applies it.
        scope.pause().resume(); // back from the settings
        assertEquals("tr", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /**
     * Fills the four feedback fields, presses send, then idles the main looper so the posted toast
     * and field clearing have run before the caller checks them.
     */
    private FeedbackActivity send(String name, String email, String title, String message) {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.feedname)).setText(name);
        ((TextView) activity.findViewById(R.id.feedemail)).setText(email);
        ((TextView) activity.findViewById(R.id.feedtitle)).setText(title);
        ((TextView) activity.findViewById(R.id.feedmessage)).setText(message);
        activity.findViewById(R.id.feedbackfab).performClick();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns null when nothing was stored, as in the blank-message test, and otherwise a map of
     * records keyed by their ids.
     */
    private Object feedbackRecords() {
        return FirebaseDatabase.getInstance().getReference().child("android/feedback").getValue();
    }

    @Test
    public void feedbackIsStoredThankedClearedAndContactRemembered() {
        FeedbackActivity activity = send("Ann", "ann@example.com", "Probe", "Works well");
        Map<?, ?> records = (Map<?, ?>) feedbackRecords();
        assertEquals(1, records.size());
        Map<?, ?> record = (Map<?, ?>) records.values().iterator().next();
        assertEquals("Ann", record.get("name"));
        assertEquals("ann@example.com", record.get("email"));
        assertEquals("Probe", record.get("title"));
        assertEquals("Works well", record.get("message"));
        // Each record also carries device information under info, of which only the resolution is
        // checked.
        assertNotNull(((Map<?, ?>) record.get("info")).get("resolution"));
        assertEquals(activity.getString(R.string.thankyou_for_feedback), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) activity.findViewById(R.id.feedmessage)).getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.feedname)).getText().toString());

        // A fresh feedback screen fills name and email again, so the contact is remembered across
        // instances even though sending cleared the fields.
        FeedbackActivity reopened = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertEquals("Ann", ((TextView) reopened.findViewById(R.id.feedname)).getText().toString());
        assertEquals("ann@example.com", ((TextView) reopened.findViewById(R.id.feedemail)).getText().toString());
    }

    @Test
    public void blankFeedbackMessageIsRefused() {
        // A message of spaces only counts as blank: nothing is stored, the blank-message toast
        // shows and the loading layout is GONE.
        FeedbackActivity activity = send("Ann", "ann@example.com", "Probe", "   ");
        assertNull(feedbackRecords());
        assertEquals(activity.getString(R.string.message_is_blank), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.feedloadinglayout).getVisibility());
    }

    @Test
    public void onboardingOnFirstRunShowsPagesAndFinishEndsIt() {
        // isFirstRun is unset here and read with a default of true, so starting the scope queues
        // the onboarding.
        MainActivity main = startScope().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MinisOnboardingActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<MinisOnboardingActivity> controller = Robolectric.buildActivity(MinisOnboardingActivity.class, intent).setup();
        MinisOnboardingActivity onboarding = controller.get();
        ViewPager pager = onboarding.findViewById(R.id.container);
        assertEquals(6, pager.getAdapter().getCount());
        TextView welcome = onboarding.fragments[0].getView().findViewById(R.id.onboarding_text);
        assertTrue(welcome.getText().length() > 0);

        onboarding.findViewById(R.id.intro_btn_next).performClick();
        // One second of looper time lets the pager's scroll to page 1 finish before the indicators
        // and current item are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.onboarding_indicator_selected, shadowOf(onboarding.findViewById(R.id.intro_indicator_1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.onboarding_indicator_unselected, shadowOf(onboarding.findViewById(R.id.intro_indicator_0).getBackground()).getCreatedFromResId());
        View page = onboarding.fragments[1].getView();
        assertEquals(onboarding.getString(R.string.tutorial_pan_and_zoom_title), ((TextView) page.findViewById(R.id.onboarding_title)).getText().toString());
        TextureView clip = page.findViewById(R.id.onboarding_textureview);
        // ShadowMediaPlayer only prepares sources it has media info for; this registers the pan
        // clip's resource URI with a 1000 ms duration and no preparation delay, and must come
        // before the surface callback that opens the clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(onboarding, Uri.parse("android.resource://" + onboarding.getPackageName() + "/" + R.raw.pan)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // No real surface is created on the host, so the texture listener is called by hand to
        // start the clip.
        clip.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        assertTrue(onboarding.fragments[1].mediaPlayer.isPlaying());

        // Jumping to the last page must stop page 1's clip and swap the next button for finish.
        pager.setCurrentItem(5);
        shadowOf(getMainLooper()).idle();
        assertFalse(onboarding.fragments[1].mediaPlayer.isPlaying());
        assertEquals(View.GONE, onboarding.findViewById(R.id.intro_btn_next).getVisibility());
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.intro_btn_finish).getVisibility());
        onboarding.findViewById(R.id.intro_btn_finish).performClick();
        assertTrue(onboarding.isFinishing());
        assertFalse(prefs.getBoolean("isFirstRun", true));
        // The player is taken before destroy so its state can be read afterwards; END means it was
        // released.
        MediaPlayer player = onboarding.fragments[1].mediaPlayer;
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState()); // the clip's decoder released

        // The flag written by finish keeps a second start from queuing the onboarding.
        MainActivity again = startScope().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void onboardingSkipEndsIt() {
        // Skip is pressed on the first page of an onboarding built without an intent from the
        // scope, and must end it and clear the first-run flag just as finish does.
        MinisOnboardingActivity onboarding = Robolectric.buildActivity(MinisOnboardingActivity.class).setup().get();
        onboarding.findViewById(R.id.intro_btn_skip).performClick();
        assertTrue(onboarding.isFinishing());
        assertFalse(prefs.getBoolean("isFirstRun", true));
    }
}
