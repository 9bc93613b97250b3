/*
 * Helpers for API 14 and up: detecting a physical menu key, toggling a dimmed or hidden status
 * bar, forcing the action bar visible and making the action bar's home area act as back. The
 * status bar toggle takes a separate path when AlApp.isDevice0() returns 8, using the DeviceInfo
 * helper instead of system UI flags.
 */
package com.obrovex.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obrovex.alr.AlApp;
import com.vallezo.android.sdk.device.DeviceInfo;

//API 14

public class APIWrap14 {
	public static boolean isHasMenuKey() {
		// Depends on AlApp.main_context being set before the call.
		return ViewConfiguration.get(AlApp.main_context).hasPermanentMenuKey();
	}
	
	
	public static void setWrapFullScreenHardKey(final Activity activity, boolean enable) {
		int dev = AlApp.isDevice0();
		if (dev == 8) {
	    	if(enable) {
	    		// DeviceInfo.singleton() is called each time before currentDevice is read.
	    		DeviceInfo.singleton();
	    		
	    		DeviceInfo.currentDevice.hideSystemStatusBar(activity);
	    		
	    		// A failing broadcast is ignored so the toggle still completes.
	    		try{
	    			activity.sendBroadcast(new Intent("hide_status_bar"));
	    		}catch(Exception e){
	    		}
	    	} else {
	    		DeviceInfo.singleton();
	    		DeviceInfo.currentDevice.showSystemStatusBar(activity);
	    	}
		}

		// Disabling passes zero, which clears every system UI flag, not only LOW_PROFILE.
		if (dev != 8)			
			activity.getWindow().getDecorView().setSystemUiVisibility((enable ? View.SYSTEM_UI_FLAG_LOW_PROFILE : 0));			
	}
	
	
	public static void disablePanel0(Activity activity) {
		// Unlike the APIWrap11 helpers, there is no null check: the activity must have an action
		// bar.
		activity.getActionBar().show();
	}
	
	@SuppressWarnings("deprecation")
	public static void addBACKButton(final Activity activity) {
            View home = activity.findViewById(android.R.id.home);
            if(home != null ) {
            	View.OnClickListener action = new View.OnClickListener() {
            		@Override
                    public final void onClick(View v)
                    {
            			activity.onBackPressed();
                    }
                };

                ViewParent parent = home.getParent();
                // In a FrameLayout, every sibling is made visible and the click goes to the
                // grandparent if it is a LinearLayout, else to the frame, so the whole area acts
                // as back; otherwise the home view itself gets it.
                if (parent instanceof FrameLayout){
                    FrameLayout mainFrame = (FrameLayout) parent;
                    ViewGroup actionBar = (ViewGroup) parent.getParent();
                    for (int i = 0; i < mainFrame.getChildCount(); i++) {
                        View mainFrameView = mainFrame.getChildAt(i);
                        mainFrameView.setVisibility(View.VISIBLE);
                    }
                    if (actionBar instanceof LinearLayout) {
                        actionBar.setEnabled(true);
                        actionBar.setClickable(true);
                        ((LinearLayout) actionBar).setOnClickListener(action);
                    } else{
                        mainFrame.setEnabled(true);
                        mainFrame.setClickable(true);
                        mainFrame.setOnClickListener(action);
                    }
                }else{
                    home.setClickable(true);
                    home.setEnabled(true);
                    home.setOnClickListener(action);
                }
            }
            return;
	}
}
