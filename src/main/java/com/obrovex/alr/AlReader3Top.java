/*
 * Shows a remote top-100 list in a WebView and starts with the authors list. The modeAuthor flag
 * records which list is shown. onContextItemSelected sets it, and onCreateContextMenu reads it to
 * offer a single item that switches to the other list. On devices without touch, the left and
 * right pad keys open that menu, and the page reloads each time the activity resumes.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.obrovex.util.APIWrap;

public class AlReader3Top extends Activity
{
	/**
	 * The menu item ids also tell which list to switch to: 1 loads the books list, 2 loads the
	 * authors list.
	 */
	private static final int CM_GOTO_AUTHOR  = 2;
	private static final int CM_GOTO_BOOK  = 1;	
	
	private myWebView webView;
	

 /**
  * True while the authors list is shown. It matches the URL loaded in onCreate.
  */
 private boolean modeAuthor = true;
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() == CM_GOTO_BOOK)
		{
			modeAuthor = false;
			webView.loadUrl("http://www.bookstop.example/db/index2.php?o=tops&a=Books");
			return true;
		}
		else if (item.getItemId() == CM_GOTO_AUTHOR)
		{
			modeAuthor = true;
			webView.loadUrl("http://www.bookstop.example/db/index2.php?o=tops&a=BookAuthors");
			return true;
		}


		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.news_act, true);		
		
            webView = (myWebView)findViewById(R.id.webView);            
        
            webView.loadUrl("http://www.bookstop.example/db/index2.php?o=tops&a=BookAuthors");
            
            // Registering the context menu lets both a long press and openContextMenu in onKeyUp
            // show the list switch.
            registerForContextMenu(webView);               
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		  // Only the opposite list is offered. In author mode the item carries CM_GOTO_BOOK and
		  // the generic_top100 label, otherwise CM_GOTO_AUTHOR and the authors label.
		  menu.add(0, modeAuthor ? CM_GOTO_BOOK : CM_GOTO_AUTHOR, 0, modeAuthor ? AlApp.main_resource.getString(R.string.generic_top100) : AlApp.main_resource.getString(R.string.generic_top100_authors));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (!AlApp.is_touch)
		{
			switch ( keyCode )
			{
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				{
					// Key-down is consumed so that the matching key-up alone opens the menu.
					return true;
				}
			}
		}
		return  super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (!AlApp.is_touch)
		{
			switch ( keyCode )
			{
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_LEFT:
				{
					openContextMenu(webView);
					return true;
				}
			}
		}
		return  super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();	
		APIWrap.setOnResume(this, true);
		  
		// Reloads the current list each time the activity comes back to the foreground.
		webView.reload();
	}	

}
