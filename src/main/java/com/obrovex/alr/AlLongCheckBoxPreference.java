/*
 * Uses the same bit-per-checkbox storage as the int variant, but over a persisted long, so bit
 * numbers 0 to 63 are usable. There is no dependency inversion here.
 */
package com.obrovex.alr;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class AlLongCheckBoxPreference extends CheckBoxPreference {
	
	private static final String ATTR_BITNUMBER = "bitNumber";
	private long bitNumber = 0;
	
	public AlLongCheckBoxPreference(Context context, AttributeSet attrs) {  
	     super(context, attrs);   
	     bitNumber = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.android_ns), ATTR_BITNUMBER, 0);

	}
	
	@Override
	protected boolean getPersistedBoolean(boolean defaultReturnValue) {				
		// 1L keeps the shift in 64 bits; an int 1 would wrap bit numbers from 32 upward.
		return (getPersistedLong(0) & (1L << bitNumber)) != 0;
	}
	
	@Override
	protected boolean persistBoolean(boolean value) {
		if (value) return persistLong(getPersistedLong(0) | (1L << bitNumber));
		else return persistLong(getPersistedLong(0) & ~(1L << bitNumber));		
	}	
	
}
