/*
 * Progress dialog that keeps the screen on while shown and hides its message text unless text mode
 * is on. In onCreate it finds the framework's message and progress views, adds an icon beside the
 * message when the message sits in a LinearLayout, and on API levels above 9 fixes the window
 * width to 360 density-scaled pixels. setTextMode can be called before or after onCreate: before
 * it, only the flag is stored and onCreate applies it; after it, the message view is updated
 * directly.
 */
package com.obrovex.alr;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CustomProgressDialog extends ProgressDialog {
    private ImageView icon;
    private TextView mMessageView;
    private ProgressBar mProgress;
    private boolean textMode = false;

    private Context mcontext;
    
	public CustomProgressDialog(Context context) {
		super(context);
		mcontext = context;
	}

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
		mcontext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mMessageView = (TextView)findViewById(android.R.id.message);
		// The message view may be absent from the dialog's layout, so every later use of
		// mMessageView checks for null.
		if (mMessageView != null && mMessageView instanceof TextView) {
			mMessageView.setVisibility(textMode ? View.VISIBLE : View.GONE);

			ViewParent parent = mMessageView.getParent();
				
			if (parent instanceof LinearLayout) {
				// The icon is appended after the message in the same row, and the row's padding is
				// cleared and its children are centred.
				icon = new ImageView(mcontext);
				icon.setImageDrawable(AlApp.main_resource.getDrawable(R.drawable.reader_button_open));
				((LinearLayout) parent).addView(icon);
				((View)parent).setPadding(0, 0, 0, 0);
				((LinearLayout) parent).setGravity(Gravity.CENTER);
			}
		}
			
		ProgressBar pp = (ProgressBar)findViewById(android.R.id.progress);
		if (pp instanceof ProgressBar) {
			mProgress = pp;
			mProgress.setPadding(0, 0, 0, 0);
			mProgress.setPadding(0, 0, 0, 0);
		}

		if (AlApp.IS_API > 9) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			// At density 2.0 this gives a width of 720 px.
			params.width = (int) (360.0f * AlApp.main_metrics.density);
			getWindow().setAttributes(params);
		}
	}
	
	@Override
	public void onStart() {
        super.onStart();

        // The progress bar is hidden and shown again only when it is indeterminate and has an
        // indeterminate drawable.
        if (isIndeterminate()) {
	        if (mProgress != null && mProgress.getIndeterminateDrawable() != null) {
	        	mProgress.setVisibility(View.GONE);
	        	mProgress.setVisibility(View.VISIBLE);
	       	}
        }
	}
	
	public void setTextMode(boolean is_text) {
		// Returns early when the mode is unchanged. Before onCreate, mMessageView is still null,
		// so only the flag is stored.
		if (textMode == is_text) return;
		
		if (mMessageView != null) mMessageView.setVisibility(is_text?View.VISIBLE:View.GONE);

		textMode = is_text;
	}
}
