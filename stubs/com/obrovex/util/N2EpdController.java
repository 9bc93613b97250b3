// Stand-in for the Nook e-paper controller (reached through the Nook firmware, which is not here):
// switches the panel's update mode for a region of the screen. Without a Nook e-paper panel there is
// nothing to switch.
package com.obrovex.util;

import android.app.Activity;

public class N2EpdController {

	public static void setMode(int region, int mode, int wave, Activity activity) {
	}
}
