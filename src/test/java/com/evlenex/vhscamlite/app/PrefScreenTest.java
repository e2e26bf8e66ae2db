/*
 * Robolectric tests for the PrefScreen settings activity, opened through Device.openSettings,
 * which returns the hosted PreferenceFragment. They check that the custom title is stored
 * upper-cased and that the spoof-date dialog stores only trimmed, valid dates. They also check
 * that five taps on the version entry wipe the saved preferences and show BoxFragment.
 */
package com.evlenex.vhscamlite.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrefScreenTest {
    private PrefScreen screen;
    private PreferenceFragment fragment;

    private void open() {
        fragment = Device.openSettings(PrefScreen.class);
        screen = (PrefScreen) fragment.getActivity();
    }

    @Test
    public void customTitleIsUpperCased() {
        open();
        ((EditTextPreference) fragment.findPreference("custom_title")).setText("Happy\nbirthday");
        // The newline survives; only the letter case changes.
        assertEquals("HAPPY\nBIRTHDAY", Device.prefs().getString("custom_title", null));
        // The slow_shutter_off entry is absent from this screen.
        assertEquals(null, fragment.findPreference("slow_shutter_off"));
    }

    private void enterDate(CustomSwitchPreference spoof, String text) {
        // Clicking the switch opens a dialog with a text field. The positive button submits it,
        // and the looper is idled so the result is saved before the asserts.
        Device.click(spoof);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Device.find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
    }

    @Test
    public void spoofDateDialogTakesOnlyValidDates() {
        Device.prefs().edit().putString("fake_date", "01/02/2003").commit();
        open();
        CustomSwitchPreference spoof = (CustomSwitchPreference) fragment.findPreference("spoof_date");
        spoof.setChecked(true);

        // Surrounding spaces are trimmed before the date is checked, and an accepted date also
        // becomes the switch's summary.
        enterDate(spoof, " 12/24/1999 ");
        assertEquals("12/24/1999", Device.prefs().getString("fake_date", null));
        assertEquals("12/24/1999", spoof.getSummary().toString());

        // Month 13 with day 45 is rejected, and text after a valid date is rejected too. Each
        // time, the last accepted date stays stored.
        enterDate(spoof, "13/45/1999");
        assertEquals("12/24/1999", Device.prefs().getString("fake_date", null));
        enterDate(spoof, "12/24/1999 and more");
        assertEquals("12/24/1999", Device.prefs().getString("fake_date", null));
    }

    @Test
    public void fiveVersionTapsShowTheBoxThatWipesPrefs() {
        Device.prefs().edit().putInt("rec_time", 30).commit();
        open();
        Preference version = fragment.findPreference("app_vers");
        // Four taps change nothing, so rec_time still holds its seeded 30.
        for (int i = 0; i < 4; i++) Device.click(version);
        assertEquals(30, Device.prefs().getInt("rec_time", 0));
        Device.click(version);
        // The fifth tap removes rec_time, so the default -1 is read back.
        assertEquals(-1, Device.prefs().getInt("rec_time", -1));
        boolean boxShown = false;
        // Every fragment the activity's manager holds is checked for a BoxFragment.
        for (android.app.Fragment shown : screen.getFragmentManager().getFragments()) {
            boxShown |= shown instanceof PrefScreen.BoxFragment;
        }
        assertTrue(boxShown);
    }
}
