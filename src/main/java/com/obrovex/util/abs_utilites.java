/*
 * Formats byte counts for display and takes the last segment of a slash-separated path.
 */
package com.obrovex.util;

public class abs_utilites {

	public static final  String correctFileSize (int size) {
		String res;
		
		// Values are truncated: 3,500,000 gives "3 MB" and 4095 gives "3 KB".
		if (size >= 2097152)
			res = Integer.toString(size >> 20) + " MB";
		else
			if (size >= 2048)
				res = Integer.toString(size >> 10) + " KB";
			else
				res = Integer.toString(size) + " byte";
		return res;
	}
	
	public static final String getFileName(String fullPath) {
		if (fullPath == null) return null;
		
        // With no slash, or a trailing slash, the full input comes back unchanged.
        int last = fullPath.lastIndexOf('/');
        if (last != -1 && last < fullPath.length() - 1)
        	fullPath = fullPath.substring(last + 1);
        
        return fullPath;
	}

	
}
