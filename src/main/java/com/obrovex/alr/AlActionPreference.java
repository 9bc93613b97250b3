/*
 * A list preference whose choices are the commands carrying one flag, chosen by the custom
 * actionType XML attribute, that the device supports; each choice is stored as its bare command
 * code.
 */
package com.obrovex.alr;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class AlActionPreference extends ListPreference {
	private static final String ATTR_ACTIONTYPE = "actionType";
	private int actionType;
	private String[] entries = null;
	private String[] entryValues = null;
	
	public AlActionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		int i;
		final int r = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.pref_namespace),
				ATTR_ACTIONTYPE, 0);
		// actionType 1 selects IS_SLIDE and 2 selects IS_BORDER; any other value, including a
		// missing attribute (default 0), selects IS_KEY.
		actionType = r == 1 ? ActionCommand.IS_SLIDE : ((r == 2) ? ActionCommand.IS_BORDER : ActionCommand.IS_KEY);
	
		if (entries == null) {
			// Sized by getCount with the same filter as the loop below, so i1 ends exactly at r1.
			final int r1 = ActionCommand.getCount(actionType);
			entries = new String[r1];
			entryValues = new String[r1];
		
			int i1 = 0;
			for (i = 0; i < ActionCommand.allAction.length; i++)
				if (((ActionCommand.allAction[i] & actionType) != 0) && ActionCommand.isNeedAPI(ActionCommand.allAction[i])) {
					entries[i1] = new String(context.getResources().getString(ActionCommand.allName[i]));
					// The stored value drops the flag bits, e.g. "1" for entry 10241.
					entryValues[i1++] = new String(Integer.toString(ActionCommand.allAction[i] & 0xFF));
				}
		}		
		setEntries(entries);
		setEntryValues(entryValues);		
	} 	
	
	/**
	 * A stored code that is not in this list, e.g. a command hidden on this device, maps to index
	 * 0, the first entry, so callers never get -1.
	 */
	public int findIndexOfValue(String value) {		
		final int i = super.findIndexOfValue(value);
		return i == -1 ? 0 : i;
	}
}
