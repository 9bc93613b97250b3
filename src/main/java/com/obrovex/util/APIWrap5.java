/*
 * Package-private wrappers reading a MotionEvent's pointer count and per-pointer coordinates; ix
 * is a pointer index from zero, not an id.
 */
package com.obrovex.util;

import android.view.MotionEvent;

//API 5

public class APIWrap5 {
	
	 static final int getPointerCount(MotionEvent event) {
		 return event.getPointerCount();
	 }

	 static final float getPointerX(MotionEvent event, int ix) {
		 return event.getX(ix);
	 }
	 
	 static final float getPointerY(MotionEvent event, int ix) {
		 return event.getY(ix);
	 }
}
