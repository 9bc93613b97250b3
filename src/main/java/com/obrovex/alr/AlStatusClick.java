/*
 * Turns a tap on this layout into the command stored under pref_pan_center_down and sends it to
 * the hosting AlReader3Activity. The doit flag links each down to its up: ACTION_DOWN clears it,
 * ACTION_UP fires only while it is clear, and ACTION_CANCEL sets it again. AlApp.lock_touch blocks
 * the command at both the down and the up.
 */
package com.obrovex.alr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class AlStatusClick extends LinearLayout
{
	private AlReader3Activity parent;
	private boolean doit = true;

    public AlStatusClick(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The context must be an AlReader3Activity, or this cast throws ClassCastException.
        parent = (AlReader3Activity) context;
    }
    
    public AlStatusClick(Context context) {
        super(context);

    	parent = (AlReader3Activity) context;
    }
        
    public boolean onTouchEvent(MotionEvent event) {
    
		switch (event.getAction() ) {
		case MotionEvent.ACTION_DOWN:
            doit = false;
            if (AlApp.lock_touch) doit = true;
            
			break;
      
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			if (!doit) {
				doit = true;
				
				if (AlApp.lock_touch) return true;
				
				parent.onCustomCommand(PrefManager.getInt(R.string.pref_pan_center_down), 0);
			}
			break;
			
		case MotionEvent.ACTION_CANCEL:
			doit = true;
			break;
		case MotionEvent.ACTION_OUTSIDE:
			break;		
		};
   	
    	// Returning true for every action, ACTION_DOWN included, keeps the later move and up
    	// events coming to this view.
    	return true;    	
    }
    
        
}
