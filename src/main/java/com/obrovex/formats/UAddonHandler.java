/*
 * Declares the callbacks that receive parse events from UAddonFile and gives them a lookup helper
 * for tag attributes.
 */
package com.obrovex.formats;

import java.util.ArrayList;

public abstract class UAddonHandler {

	public abstract void init(int operation_mode, String file_name);
	public abstract void startElement(int code, ArrayList<UHTML_PARS.UHTMLTag> attributes, int attrCount);
	public abstract void endElement(int code);
	public abstract void characters(char value);

	/**
	 * Scans only the first attrCount entries and returns the first one with the given name code
	 * and a non-empty value, or null.
	 */
	protected static final String getAttributeValue(int name, ArrayList<UHTML_PARS.UHTMLTag> attributes, int attrCount) {
		String returnValue = null;
		for(int i = 0; i < attrCount; i++)
			if (attributes.get(i).aName == name && attributes.get(i).aValue.length() > 0) {
				returnValue = attributes.get(i).aValue.toString();
				break;
			}
		return returnValue;
	}



}
