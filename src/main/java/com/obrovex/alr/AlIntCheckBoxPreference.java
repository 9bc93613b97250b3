/*
 * Stores a checkbox as one bit of a shared persisted int, so several checkboxes can pack their
 * flags into one key. The bit index and an option to invert dependency enabling come from XML
 * attributes.
 */
package com.obrovex.alr;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;

public class AlIntCheckBoxPreference extends CheckBoxPreference {
	
	private static final String ATTR_BITNUMBER = "bitNumber";
	private static final String ATTR_DEP = "dependencyInvert";
	private int bitNumber = 0;
	private boolean depInverse = false;
	
	public AlIntCheckBoxPreference(Context context, AttributeSet attrs) {  
	     super(context, attrs);  
	     depInverse = attrs.getAttributeBooleanValue(AlApp.main_context.getString(R.string.android_ns), ATTR_DEP, false);

	     bitNumber = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.android_ns), ATTR_BITNUMBER, 0);
	     
	}
	
	@Override
	protected boolean getPersistedBoolean(boolean defaultReturnValue) {					
		// Tests bit bitNumber of the stored int, which reads as 0 when nothing is stored. For
		// example, bitNumber 2 over a stored 5 (binary 101) gives true.
		return (getPersistedInt(0) & (1 << bitNumber)) != 0;
	}
	
	@Override
	public void  onDependencyChanged (Preference dependency, boolean disableDependent) {
		// With dependencyInvert set, the preference is disabled when its dependency would enable
		// it, and enabled when it would disable it.
		if (depInverse) disableDependent = (disableDependent) ? false:true;
		
		super.onDependencyChanged(dependency, disableDependent);
		
	}
	@Override
	protected boolean persistBoolean(boolean value) {
		// Read-modify-write keeps the other bits: clearing bit 2 of 5 stores 1, and setting bit 1
		// of 5 stores 7.
		return persistInt(
			(value ? 
			getPersistedInt(0) | (1 << bitNumber) : 
			getPersistedInt(0) & ~(1 << bitNumber))
		);				
	}
}
