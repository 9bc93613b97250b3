/*
 * A WebView that pages its content with the hardware volume keys and with further key or scan
 * codes chosen by the device type from AlApp.isDevice0(). Presses scroll the view, and the
 * matching releases are consumed as well.
 */
package com.obrovex.alr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

public class myWebView extends WebView {
	public myWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public myWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public myWebView(Context context) {
		super(context);
	}

 	   
    /**
     * Maps the pressed key to a direction, then calls pageDown or pageUp with false, which scrolls
     * by a step instead of jumping to the end. Handled keys return true so the system volume does
     * not change; anything else returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean volumeup = false;
    	boolean volumedown = false;    
    	
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_VOLUME_UP:
    		volumeup = true;
    		break;

    	case KeyEvent.KEYCODE_VOLUME_DOWN:
    		volumedown = true;
    		break;
    		
    	default: if (AlApp.isDevice0() == 4) {
    		switch (keyCode) {
    		case 143:
    			volumeup = true;
    			break;
    		case 144:
    			volumedown = true;
    			break;
    		}
    	} if (AlApp.isDevice0() == 1) {
    		switch (keyCode) {
    		// On this device type the side keys arrive as KEYCODE_UNKNOWN, so they are told apart
    		// by scan code.
    		case KeyEvent.KEYCODE_UNKNOWN: 
    			switch (event.getScanCode()) {
    			case 105: // Нажата левая боковая
    				volumeup = true;    			
    				break;
    			case 106: // Нажата правая боковая
    				volumedown = true;
    				break;
    			}    			
    			break;
    		}
    	} if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8) {
    		switch (keyCode) {
    		case 92: volumeup = true;
    			break;
    		case 93: volumedown = true;
    			break;
    		}	
    	}	
    	}

    	if (volumedown) {
    		pageDown(false);
    		return true;
    	}
    	if (volumeup) {
    		pageUp(false);
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Consumes the release of each key that onKeyDown handles, so it never reaches the base class;
     * all other releases go to WebView as usual.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        switch (keyCode) {

        case KeyEvent.KEYCODE_VOLUME_UP:
        	return true;
            
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        	return true;
        	
        default: if (AlApp.isDevice0() == 4) {
        	switch (keyCode) {
        	case 144:
        		return true;
        	case 143:
        		return true;
        	}
        } else if (AlApp.isDevice0() == 1) {
    		switch (keyCode) {
    		case KeyEvent.KEYCODE_UNKNOWN: 
    			switch (event.getScanCode()) {
    			case 105: // Отжата левая боковая
    				return true;
    			case 106: // Отжата правая боковая
    				return true;
    			}   
    		}
    	} else if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8) {
    		switch (keyCode) {
    		case 92:
    			return true;
    		case 93:
    			return true;
    		}
    	}
        }
        
        return super.onKeyUp(keyCode, event);
    }    
}
