/*
 * An integer list preference for brightness whose choices come from ProfileManager's slide lists
 * when brightness is slide-driven, and from fixed resource arrays otherwise.
 */
package com.obrovex.alr;

import android.content.Context;
import android.util.AttributeSet;

public class AlBrightPreference extends AlIntListPreference {
  
	public AlBrightPreference(Context context) {
		this(context, null);
	}
	
	public AlBrightPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (ProfileManager.isBrightnessSlide()) {
			maskValue = 0xFF;
			shiftValue = 8;
			setEntries(ProfileManager.getSlideEntries(getKey()));
			setEntryValues(ProfileManager.getSlideEntryValues(getKey()));
		}
		else {
			setEntries(R.array.pref_bright_entries);
			setEntryValues(R.array.pref_bright_entry_values);
		}
	}
	
	@Override
	public CharSequence getSummary() {
		// The summary is the label of the current value, or null when the value matches no entry.
		return getEntry();
	}
}
