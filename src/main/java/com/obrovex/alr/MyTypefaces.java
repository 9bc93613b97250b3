package com.obrovex.alr;

import android.graphics.Typeface;

/**
 * A typeface for one font slot and style, with the bold and italic that the typeface lacks and
 * the paint must fake.
 */
public class MyTypefaces {
	public Typeface tpf = null;
	public boolean emul_bold = false;
	public boolean emul_italic = false;
}
