/*
 * Holds the outcome of reading a position record, either from file bytes split by '#' or from a
 * network reply split by '!'. Both parsers skip the text up to the first separator and compare the
 * next field with a stored preference value. Otherwise they parse the rest as a position. res
 * marks a record that was understood, and new_pos is set only when the position differs from the
 * current start point. reset clears the result before a scan, while is_need changes only through
 * its two setters.
 */
package com.obrovex.alr;

import android.util.Log;

public class syncPosStruct {
	private boolean is_need = false;
    String error = null;

	private int new_pos = -1;
	private boolean res = false;
	
	public boolean getRes() {
		return res;
	}
	
	public int getNewPos() {
		return new_pos;
	}
	
    public void setErrorNoConnect() {
    	error = "not connected!";
    }

    public String getError() {
    	return error;
    }
    
	public boolean isNeed() {
		return is_need;
	}
	
	public void setNeedTrue() {
   	 	Log.e("sync", "true");

    	is_need = true;
	}

	public void setNeed(boolean b) {
   	 	Log.e("sync", b ? "true" : "false");
   	 	// AND-assignment: false clears the flag and true leaves it unchanged, so only setNeedTrue
   	 	// can set it.
   	 	is_need &= b;
	}

	/**
	 * Accepts 15 to 63 bytes. For "abcdefghij#777#4500", a match of 777 with the stored value sets
	 * res and takes no position. Otherwise 4500 is parsed, res becomes true, and new_pos is 4500
	 * unless that is already the start point. With a single '#' the text after it is parsed as the
	 * position, and with none nothing is set. A remainder that is not a number leaves res false.
	 */
	public void scanFile(byte[] txt, int txtsize) {
    	if (txtsize < 15 || txtsize >= 64)
    		return;

    	StringBuilder buf = new StringBuilder();
    	int pos;

    	buf.setLength(0);

    	for (pos = 0; pos < txtsize; pos++) {
    		if (txt[pos] == '#') break;
    	}
   		pos++;

    	while (pos < txtsize) {
    		if (txt[pos] != '#') {
    			buf.append((char) txt[pos]);
    		} else {
    			if (Long.toString(PrefManager.getLong(2131624579)).equalsIgnoreCase(buf.toString())) {
    				res = true;
    				return;
    			}
    			buf.setLength(0);
    			break;
    		}
    		pos++;
    	}
    	pos++;

    	while (pos < txtsize) {
    		buf.append((char) txt[pos]);
    		pos++;
    	}

    	if (buf.length() > 0) {
    		int tmppos = -1;
    		try {
    			tmppos = Integer.parseInt(buf.toString());
        		res = true;
    		} catch (Exception err) {
    			tmppos = -1;
    		}
        	if (tmppos >= 0 && tmppos !=  AlApp.main_calc.getStartPoint()) new_pos = tmppos;
    	}
	}

	/**
	 * The reply is kept as the error first. Only replies starting with '1' that are 15 to 31
	 * characters long are parsed, the same way as scanFile but split on '!'. Any other reply
	 * containing "value not found" clears the error to null.
	 */
	public void scanNet(String perr) {
		error = perr;
        if (error != null && error.length() > 0 && error.charAt(0) == '1') {
            char [] txt = perr.toCharArray();
            int pos;
            int txtsize = perr.length();
            StringBuilder buf = new StringBuilder();

            if (txtsize < 15 || txtsize >= 32)
                return;

            buf.setLength(0);
            for (pos = 0; pos < txtsize; pos++) {
                if (txt[pos] == '!') {
                    break;
                }
            }
            pos++;
            while (pos < txtsize) {
                if (txt[pos] != '!') {
                    buf.append(txt[pos]);
                } else {
                    if (Long.toString(PrefManager.getLong(2131624579)).equalsIgnoreCase(buf.toString())) {
                                    res = true;
                                    return;
                    }
                    buf.setLength(0);
                    break;
                }
                pos++;
            }
            pos++;

            while (pos < txtsize) {
                buf.append(txt[pos]);
                pos++;
            }

            if (buf.length() > 0) {
                int tmppos = -1;
                try {
                    tmppos = Integer.parseInt(buf.toString());
                    res = true;
                } catch (Exception err) {
                    tmppos = -1;
                }
                if (tmppos >= 0 && tmppos != AlApp.main_calc.getStartPoint()) new_pos = tmppos;
            }
        } else {
            if (error != null && error.contains("value not found"))
                error = null;
        }
	}

	/**
	 * Leaves is_need as it is; the error holds a generic message until a scan replaces it.
	 */
	public void reset() {
   	 	Log.e("sync", "reset");

		error = "unknown error";
    	res = false;
		new_pos = -1;		
	}
}
