/*
 * Displays one table fragment, passed as the TABLE_BODY extra, as a standalone HTML page in a
 * WebView. readIntent renames book markup tags to HTML ones and wraps the fragment in a page whose
 * CSS takes its colours from ProfileManager and its sizes from the screen metrics. It loads the
 * page under BASE_URL so that links inside it resolve against that prefix. The WebViewClient
 * catches any URL with that prefix and maps what follows it to an internal link. When the mapping
 * succeeds, the activity finishes and hands the result back under RETURNGOTO. readIntent runs on
 * both onStart and onNewIntent, and it removes the extra once it has used it.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrovex.util.APIWrap;

public class AlReader3Table extends Activity
{
	/**
	 * Extra key that carries the raw table markup from the caller.
	 */
	public final static String TABLE_BODY = "TABLE_BODY";
	
	/**
	 * Base URL for the generated page; gotoLink also uses it as a prefix test to recognise links
	 * that point into the book.
	 */
	public final static String BASE_URL = "x-data-alreader://base";
	
	/**
	 * Result extra key that holds the value returned by getInternalLink0 for the clicked link.
	 */
	public final static String RETURNGOTO = "RETGOTO"; 
	
	private myWebView webView;
	static final private String TAG = "AlReader3Table";

	private int getEndTableTag(String text, int pos)
	{
		int result;
		
		// the search starts after the given position
		do {
			pos++;
			if (pos >= text.length())
			{
				result = -1;
				break;
			}
			if (text.charAt(pos) == '>')
			{
				result = pos; 
				break;
			}
		} while (true);
		
		return result;
	}
	
	private int getStartTableTag(String text, int pos)
	{
       return text.indexOf("<table", pos);
	}
	
	private void readIntent(Intent intent)
	{
		if (intent == null)
			return;

		try
		{     
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				String oid = bundle.getString(TABLE_BODY);

				if (oid != null)
				{
					// The leading space in " l:href" makes only the attribute match, and dropping
					// the prefix turns it into a plain href that the WebView treats as a link.
					oid = oid.replace(" l:href", " href").
							replace("<emphasis", "<i").replace("</emphasis", "</i").
							replace("<strong", "<b").replace("</strong", "</b").
							replace("<underline", "<u").replace("</underline", "</u").
							replace("<strikethrough", "<strike").replace("</strikethrough", "</strike").
							replace("<image", "<img").replace("</image", "</img");

					// Masking each colour with 0xffffff removes the alpha byte so that %06x always
					// prints six hex digits. On a 1080x1920 screen the table gets min-width 864px
					// (80% of the width) and each cell gets min(1080,1920)/7 = 154px. Colours 1,
					// 0, 2 and 3 feed the body background, body text, header text and links, in
					// that order.
					String head = String.format(
							"<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
							"<html><head><style type=\"text/css\">\r\n" +
							"BODY {background: #%06x; color: #%06x;}\r\n" +
							"TABLE {border: 1px solid #888; border-collapse: collapse; min-width: " + "%dpx;}\r\n" +
							"TD, TH {border: 1px solid #888; padding: 4px; min-width: %dpx;}\r\n" +
							"TH {color: #%06x; text-align: center;}\r\n" +
							"A {color: #%06x;}\r\n" +
							"</style></head><body>\r\n%s\r\n</body></html>", ProfileManager.getColor(1,false) & 0xffffff, 
							ProfileManager.getColor(0, false) & 0xffffff,
							(int)(AlApp.main_metrics.widthPixels * 0.8f),
							Math.min(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels) / 7,
							ProfileManager.getColor(2, false) & 0xffffff, 
							ProfileManager.getColor(3, false) & 0xffffff,
							oid);
					
					webView.getSettings().setDefaultTextEncodingName("utf-8");
					webView.loadDataWithBaseURL(BASE_URL, head, "text/html", "UTF-8", null);
										
				}			
			}
			// The extra is removed from the same Intent object that getIntent() returns, so a
			// later onStart finds no body and keeps the page already on screen.
			intent.removeExtra(TABLE_BODY);
		}
		catch (Exception ex)
		{
			// On any exception the stack trace is printed and the WebView keeps whatever it
			// already shows.
			ex.printStackTrace();
		}
	}

	private String replaceTableTag(String body, int startPos, int endPos)
	{
		String table = body.substring(startPos, endPos);

		if (table.indexOf(" rules") == -1) table += " rules=\"all\"";
		if (table.indexOf(" frame") == -1) table += " frame=\"border\"";
		if (table.indexOf(" bordercolor") == -1) table += " bordercolor=\"#888\"";

		return (startPos > 0 ? body.substring(0, startPos) + table : table) + body.substring(endPos);		
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		APIWrap.setWhiteTheme(this);

		super.onCreate(savedInstanceState);
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.news_act, true);		

		webView = (myWebView)findViewById(R.id.webView);				

		WebSettings webSettings = webView.getSettings();

		webSettings.setBuiltInZoomControls(true);

		webView.setWebViewClient(new WebViewClient()
		{
			private boolean gotoLink(String address)
			{
				if (address.startsWith(BASE_URL))
				{
					String link = address.substring(BASE_URL.length());
					
					Log.e(TAG, "page link " + link);

					if (link != null && link.length() > 0)
					{
						if (link.charAt(0) == '#')
							link = link.substring(1);
						
						int res = AlApp.ourInstance.getInternalLink0(link);

						Log.e(TAG, "page link " + res);
						
						// -1 means the link could not be resolved. In that case the method returns
						// false and the activity stays open.
						if (res != -1)
						{
							Intent result = new Intent();
						    
							result.putExtra(RETURNGOTO, res);
							
						    setResult(Activity.RESULT_OK, result);
						    finish();
							return true;
						}		
					}
				}
				
				return false;
			}
			@Override  
			public void onPageFinished(WebView view, String url)  
			{  
				Log.e(TAG, "page finish " + url); 
				
				// Base-prefixed URLs are also checked when a page starts and when it finishes, so
				// a resolvable link closes the activity even if the load did not pass through
				// shouldOverrideUrlLoading.
				gotoLink(url);
				
				super.onPageFinished(view, url);  
			} 
			
			@Override  
			public void onPageStarted(WebView view, String url, Bitmap favicon)  
			{  
				Log.e(TAG, "page started " + url); 
				
				super.onPageFinished(view, url);  
				
				gotoLink(url);
			} 


			@Override  
			public boolean shouldOverrideUrlLoading(WebView  view, String  url)  
			{
				Log.e(TAG, "page override " + url); 
				
				if (url.startsWith(BASE_URL))
				{

					gotoLink(url);
					
					// Every base-prefixed URL is consumed here, even one that cannot be resolved,
					// so the WebView never tries to load the custom scheme itself.
					return true;
				}

				return super.shouldOverrideUrlLoading(view, url);  
			}  

		});  
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// On devices without touch, left and right are swallowed on key-down so that only key-up
		// acts on them.
		if (!AlApp.is_touch)
		{
			switch ( keyCode )
			{
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				{					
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
					// On key-up, left or right opens the context menu for the WebView.
					openContextMenu(webView);
					return true;
				}
			}
		}
		return  super.onKeyUp(keyCode, event);
	}


	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		readIntent(intent);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		readIntent(getIntent());
	}

	@Override
	public void onResume()
	{
		super.onResume();	
		APIWrap.setOnResume(this, true);
	}	

}
