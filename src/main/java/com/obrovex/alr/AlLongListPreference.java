/*
 * Long counterpart of the bit-field list preference: the selected entry's integer value is masked,
 * shifted and merged into a shared persisted long, with an optional sign bit and dependency
 * inversion. The XML attributes are read as int values and widened to long.
 */
package com.obrovex.alr;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

public class AlLongListPreference extends ListPreference {
	
	private static final String ATTR_MASK = "maskValue";
	private static final String ATTR_SHIFT = "shiftValue";
	private static final String ATTR_SIGN = "bitSign";
	private static final String ATTR_DEP = "dependencyInvert";
	private long maskValue = 0;
	private long shiftValue = 0;
	private long bitSign = 0;
	private boolean depInverse = false;
	
	public AlLongListPreference(Context context, AttributeSet attrs) {  
	     super(context, attrs);  
	     depInverse = attrs.getAttributeBooleanValue(AlApp.main_context.getString(R.string.android_ns), ATTR_DEP, false);

	     maskValue = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.android_ns), ATTR_MASK, 1);
	     shiftValue = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.android_ns), ATTR_SHIFT, 0);
	     bitSign = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.android_ns), ATTR_SIGN, 0);	     
	}
	

	@Override
	protected String getPersistedString(String defaultReturnValue) {				
		// An arithmetic shift then the mask isolates the field; for example, shift 8 and mask 255
		// over a stored 0x1234 give 0x12 = 18.
		long v = (getPersistedLong(0) >> shiftValue) & maskValue ;
		
		// A set sign bit means negative: with bitSign 4, a field of 20 reads as -(20-16) = -4.
		if (bitSign > 0 && (v & (1L << bitSign)) != 0) v = (v - (1L << bitSign))*-1;
						
		return Long.toString(v);
	}
	

	@Override
	public void  onDependencyChanged (Preference dependency, boolean disableDependent) {
		if (depInverse) disableDependent = (disableDependent) ? false:true;
		
		super.onDependencyChanged(dependency, disableDependent);

	}
	

	@Override
	protected boolean persistString(String value) {
		// Only this field is cleared, so other fields in the same long are preserved.
		long mm = getPersistedLong(0) & ~(maskValue << shiftValue);
								
		long add = Long.parseLong(value);
		// Encodes a negative as its magnitude plus the sign bit: -4 with bitSign 4 becomes 4 | 16
		// = 20. Long.parseLong throws on non-numeric values.
		if (add < 0 && bitSign > 0) add = add * -1 | (1L << bitSign);
			
		mm = ((add & maskValue)<< shiftValue) | mm;
					
		return persistLong(mm);
	}
	
	@Override
	public void setValue(String value) {
	    super.setValue(value);
		// Refreshes the summary to the selected entry's label.
		setSummary(getEntry());		   		
		
	}	

}
