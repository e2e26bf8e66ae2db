/*
 * Runs a full-screen settings screen that loads its options from an XML resource into a preference
 * fragment and keeps each option's summary in step with its stored value. The activity stores
 * itself and the shared preferences in static fields, which the nested fragments read, so the
 * activity's onCreate must run before the fragment's. Tapping the version entry five times
 * overlays a fragment that shows an image and wipes every stored preference. Tapping that image
 * restarts the screen so all options reload from the cleared store.
 */
package com.evlenex.vhscamlite.app;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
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
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlenex.vhscamlite.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PrefScreen extends PreferenceActivity {
	private WindowManager.LayoutParams window_params;
	private static View help_view;
	private static Context activity;
	private static SharedPreferences prefs;	
	private boolean max_brightness = false;
	private static BoxFragment sec_fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content is attached, so this precedes
        // super.onCreate and the fragment transaction.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		// Set before the fragment is created, because PrefsFragment.onCreate skips all setup while
		// this is still null.
		activity = this;

		if(max_brightness) {
			window_params = getWindow().getAttributes();
			window_params.screenBrightness = 1.0f;
			getWindow().setAttributes(window_params);
		}

		help_view =  LayoutInflater.from(activity).inflate(R.layout.help, null, false);
		
		PrefsFragment ff = new PrefsFragment();
		getFragmentManager().beginTransaction().replace(
				android.R.id.content, ff).commit();
	}
	@Override
    protected void onDestroy() {
		super.onDestroy();
    }
	@Override
	protected void onPause() {
		super.onPause();
		// Removing the overlay on pause means leaving the screen dismisses the image instead of
		// keeping it on top when the user comes back.
		if(sec_fragment != null) {
			getFragmentManager().beginTransaction().remove(sec_fragment).commit();
			sec_fragment = null;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Builds the option list and fills in summaries once in onCreate, then listens for changes
	 * only while resumed.
	 */
	public static class PrefsFragment extends PreferenceFragment implements
			SharedPreferences.OnSharedPreferenceChangeListener {
		private int tap_count = 0;
		private String fake_date = null;
		private static EditTextPreference fake_date_p;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			//it would be nice if we could assume activity is completely set up when
			//		the fragment is instantiated
			//if we just return in that case, we have named fragments with no widgets
			if(activity == null)
				return;

	        addPreferencesFromResource(R.xml.prefs);

			prefs = getPreferenceScreen().getSharedPreferences();

			//set app version
			String version_string = "";
			int code = -1;
			
			Preference app_vers_p = findPreference("app_vers");

			try {
				version_string = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
				code = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("PrefScreen", e.getMessage());
			}

			app_vers_p.setSummary(version_string + " (" + code + ")");

			findPreference("upgrade_now").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Uri app_uri = Uri.parse("market://details?id=com.evlenex.vhscamcorder");
					Intent watchIntent = new Intent(Intent.ACTION_VIEW, app_uri);
					watchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
							| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

					try {
						startActivity(watchIntent);
					} catch (ActivityNotFoundException e) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id=com.evlenex.vhscamcorder")));
					}       
					return true;
				}
			});
			
			EditTextPreference date_pref = (EditTextPreference) findPreference("fake_date");
			// An empty stored date is replaced by today's date in MM/dd/yyyy form, which is
			// written to the preference and to fake_date.
			if(date_pref.getText().toString().equals("")) {
				Date d = new Date();

				SimpleDateFormat dt1 = new SimpleDateFormat("MM/dd/yyyy");

				date_pref.setText(fake_date = dt1.format(d));
			} else 
				fake_date = prefs.getString("fake_date",  "");

			date_pref.setSummary(fake_date);

			//more custom output title stuff 
			EditTextPreference title_pref = (EditTextPreference) findPreference("custom_title");
			// AllCaps upper-cases text while it is typed; onSharedPreferenceChanged upper-cases it
			// again, since stored values can still arrive lower-case.
			InputFilter[] filters = { new InputFilter.AllCaps() };
			title_pref.getEditText().setFilters(filters);

			title_pref.setSummary(title_pref.getText().toString());

			ListPreference pref = (ListPreference) findPreference("video_filter");
			// The stored value, or "0" when nothing is stored, is mapped to its position so the
			// summary shows the readable entry label rather than the raw value.
			int i = pref.findIndexOfValue(prefs.getString("video_filter", "0"));
			pref.setSummary(pref.getEntries()[i]);

			fake_date_p = (EditTextPreference) findPreference("fake_date");
			CustomSwitchPreference d = (CustomSwitchPreference) findPreference("spoof_date");
			d.setSummary(fake_date);
			d.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(final Preference pref) {
					// The dialog opens only when the click has just switched the option on;
					// switching it off changes nothing else.
					if(! ((CustomSwitchPreference)pref).isChecked())
						return false;

					final PrefScreen act = (PrefScreen) activity;

					final AlertDialog.Builder build_title_dialog = new AlertDialog.Builder(act);

					build_title_dialog.setTitle(R.string.prefs_spoofDateDialog);

					final EditText input = new EditText(act);

					LinearLayout views = new LinearLayout(act);

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// Side margins are in raw pixels, so the inset looks different on screens of
					// different density.
					params.setMargins(42, 0, 42, 0);

					input.setLayoutParams(params);
					input.setGravity(Gravity.LEFT | Gravity.TOP);
					input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
							| InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					input.setVerticalScrollBarEnabled(true);

					input.setLines(1);
					input.setMinLines(1);
					input.setMaxLines(1);

					// The field starts with the current fake date, so pressing OK without typing
					// keeps it.
					input.setText(fake_date);

					views.addView(input, params);

					build_title_dialog.setView(views);

					build_title_dialog.setPositiveButton(R.string.common_okay, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							String new_date = TitleSanitizer.sanitize(input.getText()
										.toString());

							// A null result from the sanitizer leaves the previous date in place,
							// but the steps below still write it back and refresh the summary.
							if (new_date != null)
								fake_date = new_date;
							
							if (fake_date_p != null)
								fake_date_p.setText(fake_date);

							pref.setSummary(fake_date);
						}
					});

					build_title_dialog.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});

					build_title_dialog.show();
					// Returning false leaves the switch's own click handling to run as well.
					return false;
				}});

			PreferenceCategory pc = (PreferenceCategory) findPreference("recording_stuff");
			pc.removePreference(findPreference("slow_shutter_off"));

			//tapping the version five times shows the box fragment
			Preference app_ver_p = findPreference("app_vers");
			app_ver_p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// The count belongs to this fragment instance, so a new instance starts again
					// at zero.
					tap_count++;

					if(tap_count == 5) {
						tap_count = 0;
	    				// Kept in a static field so the activity's onPause and the image's click
	    				// handler can remove this same instance later.
	    				sec_fragment = new BoxFragment();
	    				
						((PrefScreen)activity).getFragmentManager().beginTransaction().add(
								android.R.id.content, sec_fragment).commit();						
					}
					return true;
				}
			});
			
			PreferenceCategory all_secret_prefs = (PreferenceCategory) findPreference("hidden_prefs");
			all_secret_prefs.removeAll();
		}

		@Override
		public void onPause() {
			super.onPause();
			getPreferenceScreen().getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onResume() {
			super.onResume();
			getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
		}
	    /**
	     * Fires for every stored key while the fragment is resumed; only the title and the filter
	     * need their shown values refreshed.
	     */
	    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// clear(), as the box does, reports a null key: nothing to update then.
			if (key == null)
				return;
	        SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();
			if (key.equals("custom_title")) {
				EditTextPreference title_pref = (EditTextPreference) findPreference(key);
				// Limits for the title text: at most six lines, each cut to 26 characters.
				int max_lines = 6;
				int max_length = 26;

				String source = title_pref.getText().toString().toUpperCase();

				String new_value = "";

				if (source.length() > 0) {
					
					// Splitting drops trailing empty strings, and empty lines inside the text are
					// skipped. Empty lines still use up an index, so they count toward the
					// six-line limit.
					String []new_lines = source.split(System.getProperty("line.separator"));

					for (int i = 0; i < new_lines.length; i++) {
						if(new_lines[i].length() == 0)
							continue;
						
						if (new_lines[i].length() > max_length)
							new_lines[i] = new_lines[i].substring(0, max_length);

						// keep ascii range, non-ascii characters become *
						for (int x = 0; x < new_lines[i].length(); x++) {
							// Each character above 127 becomes "*". For example, "CAFÉ" is stored
							// as "CAF*".
							if ((new_lines[i]).charAt(x) > 127)
								new_lines[i] = new_lines[i].substring(0, x) + "*"
										+ new_lines[i].substring(x + 1);
						}

						// Worked trace: "hello\nworld" becomes "HELLO\nWORLD". A first line of 30
						// characters keeps only its first 26.
						new_value = new_value + new_lines[i];

						// Breaks once the split index reaches max_lines - 1 or the last line, so
						// there is never a trailing "\n". Indexes 0 to 5 can be kept, up to six lines.
						if(i >= max_lines - 1 || i >= new_lines.length - 1)
							break;

						new_value = new_value + "\n";
					}
				}

				// Running the cleanup again on its own output gives back the same string, so
				// writing it back here settles after one pass.
				editor.putString(key, new_value);
				editor.commit();

				title_pref.setText(new_value);
				title_pref.setSummary(new_value);
			} else if (key.equals("video_filter")) {
				ListPreference pref = (ListPreference) findPreference(key);
				// getEntry returns the label for the value just stored, which matches the summary
				// that onCreate set.
				pref.setSummary(pref.getEntry());
			} else if (key.equals("spoof_date")) {
			}
	    }
	}
	/**
	 * Full-screen overlay that clears every preference as soon as its view is built, then restarts
	 * the settings screen when tapped.
	 */
	public static class BoxFragment extends Fragment {

    	@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
        	final PrefScreen act = (PrefScreen)getActivity();
        	
    		ImageView image = new ImageView(act);
    		
    		LinearLayout.LayoutParams image_params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);

			image_params.gravity = Gravity.CENTER;
			image.setClickable(true);
    		image.setVisibility(View.VISIBLE);
    		image.setScaleType(ImageView.ScaleType.CENTER);
    		    		
    		BitmapFactory.Options opt = new BitmapFactory.Options();
    		
    		//because of the image view scale type. 
    		//we have to worry about what size our assets get scaled to.
    		opt.inDensity = DisplayMetrics.DENSITY_DEFAULT;
    		// Equal source and target densities, with scaling turned off, decode the bitmap at its
    		// exact pixel size on every screen.
    		opt.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
    		opt.inScaled = false;
    		
    		Bitmap box = BitmapFactory.decodeResource(getResources(), R.drawable.box, opt);
    		// Doubles the image without filtering, so pixels stay sharp; a 100×80 image becomes
    		// 200×160. The CENTER scale type then draws it unscaled in the middle of the view.
    		box = Bitmap.createScaledBitmap(box, box.getWidth() * 2, box.getHeight() * 2, false);
    		
			image.setImageBitmap(box);

			// This clears every key, not only the hidden ones. The change listener receives a null
			// key for it and returns early.
			prefs.edit().clear().commit();

			image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
	    			// Removes this overlay and clears the static field, so the activity's onPause
	    			// does not try to remove it a second time.
	    			act.getFragmentManager().beginTransaction().remove(sec_fragment).commit();
					sec_fragment = null;

					// A new instance of the screen is started with no animation and the current
					// one is finished. The new screen rebuilds every option from the cleared
					// store.
					startActivity(new Intent(act, PrefScreen.class));
					act.overridePendingTransition(0,  0);
					act.finish();
				}
			});
			return image;
         }
	}
}
