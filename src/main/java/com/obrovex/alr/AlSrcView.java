/*
 * Shows the source text that AlApp returns for AlApp.linkPressed in one TextView, shown as "error"
 * when that text is null. The text is reloaded in onStart and in onNewIntent, so both a first
 * display and an intent delivered to the running activity show the current link's text. onCreate
 * sets the white theme, passes the alan_source layout to APIWrap, then applies the text-size
 * preference.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

import com.obrovex.util.APIWrap;

public class AlSrcView extends Activity
{
	private TextView txt;
	
	private void readNewText() {
		String tx = AlApp.ourInstance.getSourceText(AlApp.linkPressed);
		txt.setText((tx == null ? "error" : tx));
	}
	
 	public void onCreate(Bundle savedInstanceState) {
 		APIWrap.setWhiteTheme(this);
       	super.onCreate(savedInstanceState);
		APIWrap.setWrapOnCreate0(this, this.getWindow(), R.layout.alan_source, true);
      	
		txt = (TextView)findViewById(R.id.kom_src);

		// A stored 0 keeps the layout's own size; any other value is an offset from 15 dp with a
		// floor of 5, so 3 gives 18 and -12 gives 3, which is raised to 5.
		int tmp = PrefManager.getInt(R.string.key_addon_size);
		if (tmp != 0) {
			tmp += 15;
			if (tmp < 5) tmp = 5;
			txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tmp);
		}

 		
	}
 	
 	@Override
 	protected void onNewIntent(Intent newIntent) {
 		super.onNewIntent(newIntent);
 		
 		readNewText();
 	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		readNewText();
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		
		APIWrap.setOnResume(this, true);
	}		
}
