// Stand-in for the Sony reader's book selector (the Sony library, which is not here): finds a book in
// the device library, stamps its reading time and shows it as the current book on the home screen.
// Without the Sony library no book is found (id 0), and there is nothing to stamp or show.
package com.obrovex.util;

import android.app.Activity;

public class SonyBookSelector {

	public SonyBookSelector(Activity activity) {
	}

	public long getContentId(String path) {
		return 0;
	}

	public void setReadingTime(long id) {
	}

	public void requestBookSelection(long id) {
	}
}
