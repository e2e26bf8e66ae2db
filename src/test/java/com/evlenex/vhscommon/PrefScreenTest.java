/*
 * Drives the settings screen under Robolectric through Device. Each test seeds the default shared
 * preferences, opens the screen so its preference fragment is built, then acts on single
 * preferences. It checks their summaries, the stored values, the activities started and the result
 * the screen hands back. Seeding comes before open(), because the summaries checked are read from
 * what is stored when the screen starts.
 */
package com.evlenex.vhscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ImageView;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PrefScreenTest {
    private PrefScreen screen;
    private PreferenceFragment fragment;

    /**
     * The activity is taken from the fragment, so both fields point at one screen; each test must
     * call this before using either.
     */
    private void open() {
        fragment = Device.openSettings(PrefScreen.class);
        screen = (PrefScreen) fragment.getActivity();
    }

    @Test
    public void summariesShowAndAnEmptyFakeDateIsToday() {
        Device.prefs().edit().putString("custom_title", "HELLO").putString("titler_color", "cyan").commit();
        open();
        // An empty fake_date is filled on opening with today's date, written as MM/dd/yyyy with US
        // digits.
        String today = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
        assertEquals(today, Device.prefs().getString("fake_date", ""));
        assertEquals("HELLO", fragment.findPreference("custom_title").getSummary().toString());
        // The stored lower-case colour key is shown with a capital first letter.
        assertEquals("Cyan", fragment.findPreference("titler_color").getSummary().toString());
        assertEquals("VHS", fragment.findPreference("video_filter").getSummary().toString());
        assertEquals("1.0 (1)", fragment.findPreference("app_vers").getSummary().toString());
        // hidden_prefs is taken off the screen, so the lookup gives null.
        assertEquals(null, fragment.findPreference("hidden_prefs"));

        ((ListPreference) fragment.findPreference("fps_selection")).setValue("1");
        // Choosing list value "1" above turns the summary into the chosen entry after a "Frame
        // rate: " prefix.
        assertEquals("Frame rate: 60p", fragment.findPreference("fps_selection").getSummary().toString());
    }

    @Test
    public void customTitleIsCleaned() {
        open();
        ((EditTextPreference) fragment.findPreference("custom_title"))
                .setText("caf\u00e9 \ud83d\ude00 and a line longer than twenty-six\n\nnext\n1\n2\n3\n4\n5\n6\n7");
        // é is one UTF-16 unit and becomes one '*'; the emoji is a surrogate pair and becomes two.
        // The first line is then cut to 26 characters, ending on the space after "longer". The
        // blank line is dropped, and lines past the sixth never appear, so 4 to 7 are gone.
        assertEquals("caf* ** and a line longer \nnext\n1\n2\n3",   // the blank line counts to the six
                Device.prefs().getString("custom_title", null));
    }

    @Test
    public void getTapesReturnsShowAdAndUpgradeOpensStore() {
        open();
        // The upgrade preference starts a store intent for the package id instead of finishing the
        // screen.
        Device.click(fragment.findPreference("upgrade_now"));
        assertEquals("market://details?id=com.example.retrovideo",
                shadowOf(screen).getNextStartedActivity().getData().toString());

        Device.click(fragment.findPreference("get_tapes"));
        // get_tapes ends the screen and hands back RESULT_OK with show_ad set to "1".
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("1", shadowOf(screen).getResultIntent().getStringExtra("show_ad"));
    }

    @Test
    public void twentyVersionTapsShowOverlayThatWipesPrefs() {
        Device.prefs().edit().putInt("rec_time", 30).commit();
        open();
        Preference version = fragment.findPreference("app_vers");
        // Nineteen taps leave the stored values alone; the wipe happens only on the twentieth.
        for (int i = 0; i < 19; i++) Device.click(version);
        assertEquals(30, Device.prefs().getInt("rec_time", 0));
        Device.click(version);
        View overlay = null;
        // The overlay is found by its fragment type among those the fragment manager holds, since
        // the test has no id to look it up by.
        for (android.app.Fragment shown : screen.getFragmentManager().getFragments()) {
            if (shown instanceof PrefScreen.OverlayFragment) overlay = shown.getView();
        }
        assertTrue(overlay instanceof ImageView);
        // rec_time has been removed, so the -1 default comes back.
        assertEquals(-1, Device.prefs().getInt("rec_time", -1));

        overlay.performClick();
        // The main looper is drained so work queued by the click runs before checking that the
        // screen finished and started a fresh PrefScreen.
        Device.idle();
        assertTrue(screen.isFinishing());
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(PrefScreen.class.getName(), restart.getComponent().getClassName());
    }
}
