/*
 * Builds the reader's settings screen and reports back to the caller through the activity result.
 * onCreate stacks preference XML resources chosen by PrefManager.isSimple() and by the stored
 * colour profile. It then wires three entries that close the screen with result codes 1, 2 or 3,
 * while the home button returns 0. onResume fills each list, text, font and skin preference's
 * summary from the stored values and registers this activity as a change listener, so later edits
 * refresh the summary. onPause unregisters it. On one device type, two raw scan codes page the
 * list up or down.
 */
package com.obrovex.alr;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obrovex.util.APIWrap;
import com.vallezo.android.sdk.device.EpdController;

import java.util.Map;
import java.util.Set;

public class AlReader3Options extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Background drawable from APIWrap.getDialogDrawable(); it replaces the window background only
	 * when non-null.
	 */
	private Drawable draw = null;

	/**
	 * Returns "versionName (versionCode)"; for example name 2.0 and code 20 give "2.0 (20)". Any
	 * exception during the package lookup falls back to a localized placeholder string.
	 */
	public static String getApplicationFingerprint(Context context) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			sb.append(" (");
			sb.append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
			sb.append(")");
			
			return sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return AlApp.main_resource.getString(R.string.about_application_undefined) ;
	}
	
	/**
	 * Pages forward by moving the last visible row to the top. For example, with rows 3 to 9
	 * visible out of 20, row 9 becomes the top. When the last visible row is already the final
	 * item, nothing moves.
	 */
	private void scrollToNext() {
		int next = getListView().getLastVisiblePosition();
		
		if (next < getListView().getCount() - 1)
		    getListView().setSelectionFromTop(next, 0);
		 
		return;
	}
	
	/**
	 * Pages backward by placing the row after the first visible one at a top offset equal to the
	 * list height, so the rows before it fill the view. The position is clamped to the final
	 * index; for example, first visible 10 places row 11 at the bottom edge.
	 */
	private void scrollToPrevious() {
		int previous = getListView().getFirstVisiblePosition() + 1;
		
		if (previous >= getListView().getCount() - 1)
			previous = getListView().getCount() - 1;

		getListView().setSelectionFromTop(previous, getListView().getHeight());
		
		return;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		// The locale check and the hardware-acceleration window flags are applied before
		// super.onCreate, so the window and views are created with them.
		APIWrap.verifyLocale(this);

		if (AlApp.IS_API >= 11) {
			if (APIWrap.isHardware0)
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			else
				getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		// The theme has to be set before super.onCreate for it to take effect on this activity.
		APIWrap.setWhiteTheme(this);
		super.onCreate(bundle);
		
		if (getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
			
		AlFont.reinitExternalFont();

		// Mode 2 uses the "simplex" resources plus an extra autoscroll group; mode 1 and any other
		// value share the base "options" file and differ only in the profile and application
		// files.
		if (PrefManager.isSimple() == 2) {
			addPreferencesFromResource(R.xml.options_simplex);

			// Profiles 1, 2 and 3 select white, sepia and burn; any other stored value, including
			// 0, keeps the black variant.
			int xx = R.xml.options_black_simplex;
			switch (PrefManager.getInt(R.string.pref_profile_key)) {
				case 1:
					xx = R.xml.options_white_simplex;
					break;
				case 2:
					xx = R.xml.options_sepia_simplex;
					break;
				case 3:
					xx = R.xml.options_burn_simplex;
					break;
			}
			
			addPreferencesFromResource(xx);
			
			addPreferencesFromResource(R.xml.options_autoscroll_simplex);
			// Touch devices get the application group that matches the mode, while other devices
			// always get the phone variant.
			addPreferencesFromResource(AlApp.is_touch ? R.xml.options_application_simplex : R.xml.options_application_phone);
			addPreferencesFromResource(R.xml.options_update_simplex);	
		} else if (PrefManager.isSimple() == 1) {
			addPreferencesFromResource(R.xml.options);

			int xx = R.xml.options_black_simple;
			switch (PrefManager.getInt(R.string.pref_profile_key)) {
				case 1:
					xx = R.xml.options_white_simple;
					break;
				case 2:
					xx = R.xml.options_sepia_simple;
					break;
				case 3:
					xx = R.xml.options_burn_simple;
					break;
			}
			
			addPreferencesFromResource(xx);
			
			addPreferencesFromResource(AlApp.is_touch ? R.xml.options_application : R.xml.options_application_phone);
			addPreferencesFromResource(R.xml.options_update);
		} else {
			addPreferencesFromResource(R.xml.options);
			
			int xx = R.xml.options_black;
			switch (PrefManager.getInt(R.string.pref_profile_key)) {
				case 1:
					xx = R.xml.options_white;
					break;
				case 2:
					xx = R.xml.options_sepia;
					break;
				case 3:
					xx = R.xml.options_burn;
					break;
			}
			
			addPreferencesFromResource(xx);
			
			addPreferencesFromResource(AlApp.is_touch ? R.xml.options_application : R.xml.options_application_phone);
			addPreferencesFromResource(R.xml.options_update);
		}
		
	
		// The system group is appended last in every mode, so it always ends the screen.
		addPreferencesFromResource(R.xml.options_system);

		// This entry stays usable only when EpdController.supportRegal() reports true; it is left
		// alone if the loaded XML does not contain it.
		Preference cb = getPreferenceManager().findPreference(AlApp.main_resource.getString(R.string.Pref_OR_COLOR_OFFSET_key));
		if (cb != null)
			cb.setEnabled(EpdController.supportRegal());

		// The three entries below share one pattern: a click stores a result code (2 here, then 3,
		// then 1) and closes the screen, leaving the caller to act on the code.
		Preference otherEngine	= getPreferenceManager().findPreference(AlApp.main_resource.getString(R.string.Pref_call_credits));
		if (otherEngine != null) {
			otherEngine.setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {	
							setResult(2);
							finish();
							return true;
						}
					}
			);					
		}

		otherEngine	= getPreferenceManager().findPreference(AlApp.main_resource.getString(R.string.Pref_call_tune));
		if (otherEngine != null) {
			otherEngine.setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {	
							setResult(3);
							finish();
							return true;
						}
					}
			);					
			// The entry stays visible but cannot be clicked unless
			// AlApp.ourInstance.canChangeTune() allows it.
			otherEngine.setEnabled(AlApp.ourInstance.canChangeTune());
		}
			
		otherEngine	= getPreferenceManager().findPreference(AlApp.main_resource.getString(R.string.Pref_call_bm));
		if (otherEngine != null) {
			otherEngine.setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {	
							setResult(1);
							finish();
							return true;
						}
					}
			);					
		}
		
		draw = APIWrap.getDialogDrawable();
		if (draw != null) {
			getWindow().setBackgroundDrawable(draw);
		}

		// The window title shows the version string built from the application context.
		setTitle(getApplicationFingerprint(AlApp.main_context));
	
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int onebookVolumeDown 	= 0;
		int onebookVolumeUp		= 0;
		
		// Only on device type 1, and only for key events with key code 0, are scan codes 105 and
		// 106 turned into paging. Everything else falls through to the default handling.
		if (AlApp.isDevice0() == 1) {
			if (keyCode == 0) {
				
				switch (event.getScanCode()) {
					case 105:
						onebookVolumeUp = 1;
						break;
					case 106:
						onebookVolumeDown = 1;
						break;
				}
				
			}
		}
		
		if (onebookVolumeUp != 0) {
			scrollToPrevious();
			return true;
		}
		
		if (onebookVolumeDown != 0) {
			scrollToNext();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key-up events for the same two scan codes are consumed, so only the key-down side acts
		// and the release does not reach default handling.
		if (AlApp.isDevice0() == 1) {
			if (keyCode == 0) {
				
				switch (event.getScanCode()) {
					case 105:
					case 106:
						return true;
				}
				
			}
		}
		
		return super.onKeyUp(keyCode, event);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home: {
				// Up navigation closes the screen with result 0, which differs from the 1, 2 and 3
				// codes set by the preference entries.
				setResult(0, null);
				finish();
				return true;
			}
		} 		
		return false;
	} 
	
	@Override
	protected void onPause() {
		// Unregistering here pairs with the registration at the end of onResume, so summaries are
		// updated only while the screen is in front.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
		
		// The archive name held by the application instance is reset after every pause.
		AlApp.ourInstance.resetArchiveName();
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		
		super.onPreferenceTreeClick(preferenceScreen, preference);
		
		// A nested PreferenceScreen opens in its own dialog. When that dialog has an action bar,
		// its up button is enabled and made to dismiss the dialog, returning to the parent screen.
		if (preference != null && (preference instanceof PreferenceScreen)) {
			final PreferenceScreen pref = (PreferenceScreen)preference;
			if (pref.getDialog() != null) {
				final Dialog dlg = ((PreferenceScreen)preference).getDialog();
				if (dlg != null && dlg.getActionBar() != null) {
					dlg.getActionBar().setHomeButtonEnabled(true);
					dlg.getActionBar().setDisplayHomeAsUpEnabled(true);
					
					final View abh = dlg.findViewById(android.R.id.home);
					if (abh != null) {
						final View.OnClickListener listener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dlg.dismiss();
							}
						};
						
						final ViewParent abh_parent = abh.getParent();
						
						// When the home icon sits in a FrameLayout inside a LinearLayout, the
						// listener goes on the LinearLayout. Otherwise it goes on the FrameLayout,
						// or on the icon itself when its parent is not a FrameLayout.
						if (abh_parent instanceof FrameLayout) {
							ViewGroup home_holder = (ViewGroup) abh_parent.getParent();
							if (home_holder instanceof LinearLayout) {
								 home_holder.setOnClickListener(listener);
							} else {
								((FrameLayout)abh_parent).setOnClickListener(listener);
							}
						} else {
							abh.setOnClickListener(listener);
						}
					}
				}
			}
		}
		
		return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, false);

		APIWrap.verifyLocale(this);

		// Every stored key is visited; keys with no matching preference on this screen are
		// skipped.
		Map<String, ?> prefs = getPreferenceScreen().getSharedPreferences().getAll();
		Set<? extends Map.Entry<String, ?>> prefsMap = prefs.entrySet();
		for (Map.Entry<String,?> entry: prefsMap) {
				Preference pref = findPreference(entry.getKey());
				if (pref != null) {
					// AlIntListPreference is tested first, so its instances never get a summary
					// here even if they are also ListPreference instances.
					if (pref instanceof AlIntListPreference) {
					} else if (pref instanceof ListPreference) {
						ListPreference listPref = (ListPreference) pref;  
						// A list shows its selected entry's label, not the stored value.
						listPref.setSummary(listPref.getEntry());  
					} else {
						if (pref instanceof EditTextPreference) {
							pref.setSummary(((EditTextPreference)pref).getText());
						} else if (pref instanceof AlFontPref) {
							pref.setSummary(((AlFontPref)pref).getText());
						} else if (pref instanceof AlSkinPref) {
							pref.setSummary(((AlSkinPref)pref).getText());
						}
					}
				}
		}
	  
		// Registered only after the initial pass, so filling the summaries does not trigger the
		// callback.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,	String key) {
		// findPreference returns null for keys not shown here; every instanceof test is then
		// false, so the change is ignored.
		Preference pref = findPreference(key);
		
		if (pref instanceof AlIntListPreference) {
		} else if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;  
			pref.setSummary(listPref.getEntry());  
		} else {
			if (pref instanceof EditTextPreference) {
				pref.setSummary(((EditTextPreference)pref).getText());
			} else if (pref instanceof AlFontPref) {
				pref.setSummary(((AlFontPref)pref).getText());
			} else if (pref instanceof AlSkinPref) {
				pref.setSummary(((AlSkinPref)pref).getText());
			}
		}	
	}
}
