/*
 * Activity for entering a bookmark note. It shows the text passed in the "text" extra, lets the
 * user edit it and tick a checkbox, and returns both to the caller. Saving runs through
 * actionSave, from either the on-screen button or the action_filter menu item.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obrovex.util.APIWrap;

public class AlReader3Bookmark extends Activity {
	private EditText txt;
	private CheckBox cbox;
	private ImageButton btnsave;

    /**
     * Only non-empty text produces a RESULT_OK result carrying "text", plus "mark" set to true
     * when ticked. Otherwise finish runs without a result, leaving the default canceled one.
     */
    final protected void actionSave() {
    	String s = txt.getText().toString();
    	
    	if (s != null && s.length() > 0) {
	    	Intent intent = new Intent();
	     	
	     	intent.putExtra("text", s);
	     	if (cbox.isChecked()) intent.putExtra("mark", true);
	
	     	setResult(RESULT_OK, intent);
    	}
     	this.finish();
    	
    }   
	
	
	private void readIntent(Intent intent) {
		try {
			if (intent != null) {
				Bundle b = intent.getExtras();
				if (b != null) {
					String s = b.getString("text");
					if (s != null) {
						// Longer texts are cut to 128 characters plus an ellipsis, so the field
						// starts with at most 129.
						if (s.length() > 128)
							s = s.substring(0, 128) + "\u2026";
						txt.setText(s);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
    	APIWrap.setWhiteTheme(this);
        super.onCreate(savedInstanceState);
        
    	APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.bookmark, true);
    	
    	
     	txt = (EditText)findViewById(R.id.txt);
    	cbox = (CheckBox)findViewById(R.id.cbox);
    	btnsave = (ImageButton)findViewById(R.id.btnsave);
    	btnsave.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				actionSave();			
			}
		});
    	
    	if (AlApp.IS_API < 11) {
    		btnsave.setVisibility(View.VISIBLE);
    		APIWrap.setFilterMenuButton(btnsave);
    	}
    	
    	int fontSize = PrefManager.getInt(R.string.key_addon_size);
    			
    	// A stored 0 keeps the layout's size; other values are offsets from 15 dip with a floor of
    	// 5, so a stored 3 gives 18 and a stored -12 gives 5.
    	if (fontSize != 0) {
    		fontSize += 15;
    		if (fontSize < 5) fontSize = 5;
    		txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    	}
    	
    	// Keeps the soft keyboard hidden when the screen opens.
    	this.getWindow().setSoftInputMode(
                 WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	
    }    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean res = false;
    	
    	// Other items return false without calling super.
    	if (item.getItemId() == R.id.action_filter) {
    		actionSave();
  			
    		res = true;
    	}
    	
    	return res;
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.bookmark, menu);

		APIWrap.setMenuColor(menu);

		return  true;
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    
	    // The text is read again on every start, so the field is refilled from the intent each
	    // time the screen becomes visible.
	    readIntent(this.getIntent());	    
	}
	@Override
	protected void onNewIntent(Intent intent) {
	    readIntent(intent);
	    super.onNewIntent(intent);
	}	
    @Override
    public void onResume()
    {
       super.onResume();        
        
        APIWrap.setOnResume(this, true);
        
    	// The mark checkbox is cleared on each resume, so it must be ticked again whenever the
    	// screen comes back.
    	cbox.setChecked(false);    	
  	
        
    }    

    @Override
    public void onPause() {
        super.onPause();
        
    }   
}
