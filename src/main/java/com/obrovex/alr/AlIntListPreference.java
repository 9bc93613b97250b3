/*
 * Maps a list preference onto a bit field inside a shared persisted int. The chosen entry value is
 * parsed as an integer, then masked, shifted into place and merged with the other bits, and it is
 * read back the same way. Mask, shift, an optional sign bit and dependency inversion come from XML
 * attributes.
 */
package com.obrovex.alr;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

public class AlIntListPreference extends ListPreference {
	
	private static final String ATTR_MASK = "maskValue";
	private static final String ATTR_SHIFT = "shiftValue";
	private static final String ATTR_SIGN = "bitSign";
	private static final String ATTR_DEP = "dependencyInvert";
	protected int maskValue = 0;
	protected int shiftValue = 0;
	protected int bitSign = 0;
	private boolean depInverse = false;
	
	public AlIntListPreference(Context context, AttributeSet attrs) {  
	     super(context, attrs);

	     depInverse = attrs.getAttributeBooleanValue(AlApp.main_context.getString(R.string.android_ns), ATTR_DEP, false);
	     maskValue = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.android_ns), ATTR_MASK, 1);
	     shiftValue = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.android_ns), ATTR_SHIFT, 0);
	     bitSign = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.android_ns), ATTR_SIGN, 0);	     
	}
	

	@Override
	protected String getPersistedString(String defaultReturnValue) {				
		// Shift then mask isolates the field. With bitSign set, that bit marks a negative
		// magnitude: mask 15 and bitSign 3 read a field of 10 as -(10-8) = -2.
		int v = (getPersistedInt(0) >> shiftValue) & maskValue ;
		
		if (bitSign > 0 && (v & (1 << bitSign)) != 0) v = (v - (1 << bitSign))*-1;
						
		return Integer.toString(v);
	}
	

	@Override
	public void  onDependencyChanged (Preference dependency, boolean disableDependent) {
		if (depInverse) disableDependent = (disableDependent) ? false:true;
		
		super.onDependencyChanged(dependency, disableDependent);

	}
	

	@Override
	protected boolean persistString(String value) {
		// Clears only this field's bits before the merge, so neighbouring fields sharing the int
		// survive.
		int mm = getPersistedInt(0) & ~(maskValue << shiftValue);
								
		int add = Integer.parseInt(value);
		// Reverses the read: -2 with bitSign 3 becomes 2 | 8 = 10. Values that are not integers
		// make parseInt throw.
		if (add < 0 && bitSign > 0) add = add * -1 | (1 << bitSign);
			
		mm = ((add & maskValue)<< shiftValue) | mm;
					
		return persistInt(mm);
	}
	
	@Override
	public void setValue(String value) {
	    super.setValue(value);
		// Keeps the summary showing the selected entry's label after each change.
		setSummary(getEntry());		   		
		
	}	

}
