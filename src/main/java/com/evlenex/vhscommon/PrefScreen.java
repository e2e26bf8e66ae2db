/*
 * Shows the app's settings screen full-screen, keeps preference summaries in step with stored
 * values, and cleans up the custom title text. The activity stores itself in static fields that
 * its two static nested fragments read. SettingsFragment needs appContext, which onCreate sets,
 * before it builds the screen, and it in turn assigns the static sharedPreferences that
 * OverlayFragment later clears. Tapping the version entry repeatedly adds OverlayFragment on top
 * of the screen, and tapping that image restarts the activity without animation. Pausing the
 * activity removes any overlay still showing.
 */
package com.evlenex.vhscommon;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Locale;

import app.video.DrawableIds;
import app.video.LayoutIds;
import app.video.ResString;
import app.video.StyleIds;

public class PrefScreen extends PreferenceActivity {

    private boolean dirty = false;
    /**
     * These are static so the static nested fragments can reach them; each holds the most recently
     * created activity's values, and sharedPreferences stays null until SettingsFragment.onCreate
     * runs past its early return.
     */
    private static SharedPreferences sharedPreferences;
    private static Context appContext;
    private static View overlayView;
    private static OverlayFragment overlayFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The title and full-screen flags are set before super.onCreate, because window features
        // must be requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        // Must be assigned before the fragment transaction below, because
        // SettingsFragment.onCreate skips all setup while appContext is null.
        appContext = this;

        LayoutInflater inflater = LayoutInflater.from(this);
        overlayView = inflater.inflate(LayoutIds.helpLayoutId, null, false);

        SettingsFragment settingsFragment = new SettingsFragment();
        // Placing the fragment into android.R.id.content makes it the whole visible content of the
        // window.
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removing the overlay on pause means it never survives leaving the screen; clearing the
        // static reference stops a later onPause from trying to remove it again.
        if (overlayFragment != null) {
            getFragmentManager().beginTransaction().remove(overlayFragment).commit();
            overlayFragment = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A full-size clickable image that acts as a reset. Building its view clears every stored
     * preference, so the reset takes effect as soon as the overlay appears, not when it is tapped.
     */
    public static class OverlayFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            final PrefScreen activity = (PrefScreen) getActivity();
            ImageView iv = new ImageView(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            // Being clickable, the image takes the taps instead of the preferences underneath it.
            iv.setClickable(true);
            iv.setVisibility(View.VISIBLE);
            iv.setScaleType(ImageView.ScaleType.CENTER);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Equal source and target densities, with inScaled off, make the decoder keep the
            // image's pixel size instead of scaling it for the screen density.
            options.inDensity = DisplayMetrics.DENSITY_MEDIUM;
            options.inTargetDensity = DisplayMetrics.DENSITY_MEDIUM;
            options.inScaled = false;

            Bitmap srcBmp = BitmapFactory.decodeResource(getResources(), DrawableIds.overlayImage, options);
            // Doubles both sides without filtering, which keeps hard pixel edges; a 120 x 90
            // source becomes 240 x 180.
            Bitmap bmp = Bitmap.createScaledBitmap(srcBmp, srcBmp.getWidth() * 2, srcBmp.getHeight() * 2, false);
            iv.setImageBitmap(bmp);

            // Depends on sharedPreferences having been assigned by SettingsFragment.onCreate;
            // commit writes synchronously, so the wipe is stored before the restart below.
            sharedPreferences.edit().clear().commit();

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the overlay and clears its static reference first, then starts a new
                    // PrefScreen and finishes this one with no transition, so the screen rebuilds
                    // from the now empty preferences.
                    activity.getFragmentManager().beginTransaction().remove(overlayFragment).commit();
                    overlayFragment = null;
                    Intent intent = new Intent(activity, PrefScreen.class);
                    OverlayFragment.this.startActivity(intent);
                    activity.overridePendingTransition(0, 0);
                    activity.finish();
                }
            });

            return iv;
        }
    }

    /**
     * Builds the preference screen, fills each summary from its stored value, and reacts to edits
     * of selected keys while it is resumed.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * tapCount counts taps on the version entry; currentDate holds the text shown as the
         * fake_date summary.
         */
        private int tapCount = 0;
        private String currentDate = null;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Without an activity context no preferences are loaded, and sharedPreferences is left
            // as it was.
            if (appContext == null) {
                return;
            }

            addPreferencesFromResource(StyleIds.prefsXmlId);

            Preference upgradePref = findPreference("upgrade_now");
            upgradePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Uri uri = Uri.parse("market://details?id=com.example.retrovideo");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    // Tries the store app first; if no activity can handle that URI, it falls back
                    // to the store's web page through a plain view intent.
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.retrovideo")));
                    }
                    return  true;

                }
            });

            Preference getTapesPref = findPreference("get_tapes");
            getTapesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Whoever started this activity receives RESULT_OK with show_ad set to "1"
                    // once the activity stored in appContext finishes.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("show_ad", "1");
                    ((Activity) appContext).setResult(Activity.RESULT_OK, returnIntent);
                    ((Activity) appContext).finish();
                    return  true;
                }
            });

            // Assigned here for OverlayFragment, which clears it; the fake_date branch below also
            // reads from it.
            sharedPreferences = getPreferenceScreen().getSharedPreferences();

            EditTextPreference debugPref = (EditTextPreference) findPreference("debug_info");
            if (null != debugPref) {
                debugPref.setSummary(debugPref.getText());
            }

            Preference appPref = findPreference("app_vers");
            // These defaults remain if the package lookup fails, and the summary then reads "
            // (-1)"; otherwise, for versionName 1.4 and versionCode 14, it reads "1.4 (14)".
            String version = "";
            int versionCode = -1;
            try {
                version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
                versionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException ex) {
                Log.e("PrefScreen", "" + ex.getMessage());
            }
            appPref.setSummary(version + " (" + versionCode + ")");

            EditTextPreference fakeDatePref = (EditTextPreference) findPreference("fake_date");
            if (null != fakeDatePref) {
                // An empty stored date is replaced with today's date as two-digit month, two-digit
                // day and four-digit year, and setText stores it; otherwise the stored string is
                // shown as it is.
                if (fakeDatePref.getText().toString().equals("")) {
                    java.util.Date date = new java.util.Date();
                    currentDate = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date);
                    fakeDatePref.setText(currentDate);
                }
                else
                {
                    currentDate = sharedPreferences.getString("fake_date", "");
                }
                fakeDatePref.setSummary(currentDate);
            }

            EditTextPreference customTitlePref = (EditTextPreference) findPreference("custom_title");
            customTitlePref.setSummary(customTitlePref.getText());

            ListPreference titlerColorPref = (ListPreference) findPreference("titler_color");
            titlerColorPref.setSummary(titlerColorPref.getEntry());

            ListPreference videoFilterPref = (ListPreference) findPreference("video_filter");
            videoFilterPref.setSummary(videoFilterPref.getEntry());

            // tapping the version 20 times shows the hidden overlay
            appPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The pre-increment makes the twentieth tap fire; the reset to 0 means another
                    // twenty taps are needed to add a second overlay.
                    if (++tapCount == 20) {
                        tapCount = 0;
                        // The overlay is added on top of the settings content rather than
                        // replacing it, so removing the overlay shows the settings again.
                        overlayFragment = new OverlayFragment();
                        ((PrefScreen) appContext).getFragmentManager().beginTransaction().add(android.R.id.content, overlayFragment).commit();
                        return true;
                    }

                    return true;
                }
            });

            // Removed after the summaries and listeners above are set up, so this category does
            // not appear on the screen.
            PreferenceCategory hiddenPrefs = (PreferenceCategory) findPreference("hidden_prefs");
            getPreferenceScreen().removePreference(hiddenPrefs);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Paired with the registration in onResume, so summaries are only updated from changes
            // made while the fragment is resumed.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A null key names no single preference to update, so it is ignored.
            if (key == null) {
                return;
            }

            SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();

            // Cleans the title by splitting it on the system line separator, dropping blank lines,
            // cutting each line to 26 characters, replacing every character above 127 with *, and
            // joining at most six lines with \n; for example "Hello\n\nCafé" becomes
            // "Hello\nCaf*".
            if (key.equals("custom_title")) {

                EditTextPreference pref = (EditTextPreference) findPreference(key);
                int max_lines = 6;
                int max_length = 26;
                String txt = pref.getText();
                // An empty title skips the loop and is stored as the empty string.
                if (txt.length() > 0) {
                    String[] strLines = txt.split(System.getProperty("line.separator"));
                    txt="";
                    for (int i=0; i < strLines.length; i++) {
                        if (0 == strLines[i].length()) {
                            continue;
                        }
                        //truncate to max_length
                        if (strLines[i].length() > max_length) {
                            strLines[i] = strLines[i].substring(0, max_length);
                        }
                        // replace any char beyond standard ascii with *
                        for (int j=0; j< strLines[i].length(); j++) {
                            if (strLines[i].charAt(j) > 127) {
                                // Swapping one char for one char keeps the length, so index j
                                // stays valid; a character outside the basic plane is stored as
                                // two chars and becomes **.
                                strLines[i] = strLines[i].substring(0, j) + "*" + strLines[i].substring(j+1);
                            }
                        }

                        txt += strLines[i];
                        // i counts skipped blank lines too; the loop stops after appending a line
                        // once i reaches 5 or the last index, so no newline trails the text.
                        if ((i >= max_lines - 1) || (i>=strLines.length -1)) {
                            break;
                        }
                        txt += "\n";
                    }
                }
                // Writing the cleaned text back can fire this listener again for the same key;
                // when the line separator is \n, running the steps on already cleaned text gives
                // the same text, so the value settles.
                editor.putString(key, txt);
                editor.apply();
                // Updating the preference object as well keeps its edit dialog showing the cleaned
                // text.
                pref.setText(txt);
                pref.setSummary(txt);
            } else if (key.equals("video_filter")) {
                ListPreference pref = (ListPreference) findPreference(key);
                pref.setSummary(pref.getEntry());
            } else if (key.equals("fps_selection")) {
                ListPreference pref = (ListPreference) findPreference(key);
                // The summary is the FPS label, a space, the entry and "p"; an entry of 30 gives
                // the label followed by " 30p".
                pref.setSummary(getResources().getString(ResString.FPS_LABEL) + " " + pref.getEntry() + "p");
            } else if (key.equals("spoof_date")) {
                return;
            } else if (key.equals("titler_color")) {
                ListPreference pref = (ListPreference) findPreference(key);
                pref.setSummary(pref.getEntry());
            } else {
                return;
            }
        }

    }
}
