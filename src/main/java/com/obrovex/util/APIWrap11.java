/*
 * Static helpers around Android calls from API 11 on: a process-wide cookie store, action bar
 * setup and toggling, system UI flags chosen by API level, clipboard copy, menu actions and a
 * free-space check. The full-screen choice reads AlApp.IS_API, APIWrap.modeActionBar and the
 * a_large option, so those must be ready first. No method keeps state of its own.
 */
package com.obrovex.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.PrefManager;
import com.obrovex.alr.R;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

// API 11

@SuppressLint("ServiceCast")
public class APIWrap11 {

	/**
	 * Sets the JVM-wide default handler, so every later java.net URL connection in the process
	 * stores and resends cookies; ACCEPT_ALL also takes third-party cookies.
	 */
	public static final Object initCookies() {
        CookieManager manager = new CookieManager();
        manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);  
        CookieHandler.setDefault(manager);
        return manager;
	}
	
	public static int getNumColumns(GridView lw) {
		return lw.getNumColumns();
	}
	
	public static void setWrapFastScrollAlwaysVisible(ListView lw) {
		lw.setFastScrollAlwaysVisible(true);
	}
	
	public static void setWrapFastScrollAlwaysVisible(GridView lw) {
		lw.setFastScrollAlwaysVisible(true);
	}

	/**
	 * requestWindowFeature only works before the activity's content is set, so this belongs in
	 * onCreate ahead of setContentView. isDef switches the title and home icon together; the logo
	 * is always turned off.
	 */
	public static void setWrapOnCreate0(Activity activity, boolean isDef) {
		activity.requestWindowFeature(android.view.Window.FEATURE_ACTION_BAR);
        if (activity.getActionBar() != null) {
        	activity.getActionBar().setDisplayShowTitleEnabled(isDef);	
    	    activity.getActionBar().setDisplayShowHomeEnabled(isDef);
    	    activity.getActionBar().setDisplayUseLogoEnabled(false);
        }
	}

	public static void setWrapFullScreen(Activity activity, boolean fullscreen, boolean isHide) {
		// The top bit of a_large turns on the full-screen layout flags on API 14 to
		// 18. On API 19 and up, APIWrap.modeActionBar decides instead.
		int api = AlApp.IS_API;
		// Example: on API 16 with a_large 0x80000001 the top bit is set, so the layout-stable,
		// full-screen and hide-navigation flags apply; with 0x00000001, or on API 13 where api >=
		// 14 fails, only LOW_PROFILE dims the bars.
		if (fullscreen) {
            if (api >= 19) {
            	activity.getWindow().getDecorView().setSystemUiVisibility(APIWrap.modeActionBar ?
            	                                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            	                                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                                View.SYSTEM_UI_FLAG_LOW_PROFILE |
            	                                                View.SYSTEM_UI_FLAG_IMMERSIVE |
                                                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else if (api == 18) {
	                // the option's top bit turns on the full-screen layout flags
	                activity.getWindow().getDecorView().setSystemUiVisibility(
	                        (PrefManager.getInt(R.string.a_large) & 0x80000000) != 0 ?
	                        View.SYSTEM_UI_FLAG_LOW_PROFILE |
	                        View.SYSTEM_UI_FLAG_FULLSCREEN |
	                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
	                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
	                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
	                activity.getWindow().getDecorView().setSystemUiVisibility(
	                        api >= 14 && (PrefManager.getInt(R.string.a_large) & 0x80000000) != 0 ?
	                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
	                        View.SYSTEM_UI_FLAG_FULLSCREEN |
	                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
	                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
	                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
            // The action bar is hidden only when isHide is true, while leaving full-screen always
            // shows it.
            if (isHide && activity.getActionBar() != null)
				activity.getActionBar().hide();
		} else {
            // Zero clears every system UI flag, including ones set by other helpers.
            activity.getWindow().getDecorView().setSystemUiVisibility(0);
            if (activity.getActionBar() != null)
                activity.getActionBar().show();
		}
	}

	public static void invalidateMenu(Activity activity) {
		activity.invalidateOptionsMenu();
	}

	/**
	 * Zero turns the hardware button backlight off; it takes effect once these params are applied
	 * to a window.
	 */
	public static void setBtnBright(WindowManager.LayoutParams params) {
		if (AlApp.IS_API >= 8)
			params.buttonBrightness = 0;		
	}

	/**
	 * Returns true only when a hidden bar was just shown; false when there is no action bar or it
	 * was already visible.
	 */
	public static boolean showIfHideActionBar(Activity activity) {
		if (activity.getActionBar() != null && !activity.getActionBar().isShowing()) {
			activity.getActionBar().show();
			return true;
		}
		return false;
	}

    public static void togleActionBar(Activity activity) {
        if (activity.getActionBar() == null) return;
        if (activity.getActionBar().isShowing()) {
            activity.getActionBar().hide();
        } else
            activity.getActionBar().show();
    }

	public static void copy2Clipboard(String fromWeb) {
		// Uses the application instance, so no activity is needed; the clip replaces the current
		// primary clip.
		ClipboardManager clipboard = (ClipboardManager) AlApp.ourInstance.getSystemService(Context.CLIPBOARD_SERVICE); 
		ClipData clip = ClipData.newPlainText("AlReader", fromWeb);
		clipboard.setPrimaryClip(clip);
	}

	public static void showAsAction(MenuItem item, int st) {
		item.setShowAsAction(st);		
	}

	/**
	 * getFreeSpace counts bytes and gives 0 for a path that names no partition, which then reads
	 * as low for any positive limit; e.g. 500000 bytes free with low 1048576 returns true.
	 */
	public static boolean getLowFreeSpace(File f, int low) {
		return f.getFreeSpace() < low;
	}
}
