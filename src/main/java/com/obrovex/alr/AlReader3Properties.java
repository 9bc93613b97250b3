/*
 * Shows a book's details and lets the user open the book or send its info. Each start reads the
 * launching Intent: "LAST" gives the file path, and "NA" or "NF" pick a menu mode. It clears the
 * views, then starts task 29, which scans the book. onTaskComplete fills the cover, title, author,
 * language, annotation and file line from the scan held by AlApp.ourInstance. Task 30 sends the
 * info and reports the outcome in a toast. hmenu is shared by readIntent, menu creation and
 * sendOpenFile, and the menu may appear before or after readIntent, so both set item visibility.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovex.formats.AlBookScan;
import com.obrovex.formats.AlFormats;
import com.obrovex.util.APIWrap;

public class AlReader3Properties extends Activity implements OnTaskCompleteListener {
	
	private AsyncTaskManager mAsyncTaskManager;
	
	private String fName = null;
	private String readName = null;
	
	/**
	 * Kept so readIntent can update item visibility once the menu exists; it stays null until
	 * onCreateOptionsMenu runs.
	 */
	private Menu mMenu0 = null;
	/**
	 * MENU_ALL and MENU_NOTFAVOR double as item indices 0 and 1 in the inflated menu; MENU_NOTALL
	 * is only a mode value.
	 */
	private static final int MENU_ALL 		= 0;
	private static final int MENU_NOTFAVOR 	= 1;
	private static final int MENU_NOTALL 	= 2;
	
	public final static int RESULT_OPEN = 1;

	private ImageView iv = null;
	
	private TextView text1 = null;
	private TextView text2 = null;
	private TextView text3 = null;
	private TextView text4 = null;
	private TextView text5 = null;
	private TextView text01 = null;
	private TextView text02 = null;
	private TextView text03 = null;
	private TextView text04 = null;
	private TextView text05 = null;
	
	/**
	 * Mode from the extras: ALL shows both items, NOTFAVOR shows only item 0, and NOTALL hides
	 * both and makes opening return no result.
	 */
	private int hmenu = MENU_ALL;

	/**
	 * Decoded cover; it is recycled when a new Intent is read, before the next scan replaces it.
	 */
	private Bitmap bm = null;
	
	@Override
	public void onCreate(Bundle icicle) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(icicle);
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.activity_properties, true);

		mAsyncTaskManager 	= new AsyncTaskManager(this, this);
		// Hands the object retained from the previous instance to the task manager.
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());		
		
		iv	= (ImageView) findViewById(R.id.book_cover_img);
		text1 = (TextView) findViewById(R.id.TextView_title);
		text2 = (TextView) findViewById(R.id.TextView_author);
		text3 = (TextView) findViewById(R.id.TextView_language);
		text4 = (TextView) findViewById(R.id.TextView_annotation);
		text5 = (TextView) findViewById(R.id.TextView_filename);
		text01 = (TextView) findViewById(R.id.TextView_title1);
		text02 = (TextView) findViewById(R.id.TextView_author1);
		text03 = (TextView) findViewById(R.id.TextView_language1);
		text04 = (TextView) findViewById(R.id.TextView_annotation1);
		text05 = (TextView) findViewById(R.id.TextView_filename1);
		
		// The label views get opaque dark grey text under the white theme.
		if (PrefManager.isNeedWhiteTheme()) {
			text01.setTextColor(0xFF202020);
			text02.setTextColor(0xFF202020);
			text03.setTextColor(0xFF202020);
			text04.setTextColor(0xFF202020);
			text05.setTextColor(0xFF202020);
		}
			
		// Tapping the cover or the title acts like the open menu item.
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendOpenFile();
			}
		});
			
		text1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendOpenFile();
			}
		});

		
		return;
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu_properties, menu);
		
		mMenu0 = menu;
		
		
		// Shows item 0 unless the mode is NOTALL, and item 1 only in mode ALL.
		mMenu0.getItem(MENU_ALL).setVisible(hmenu != MENU_NOTALL);
		mMenu0.getItem(MENU_NOTFAVOR).setVisible(hmenu == MENU_ALL);
		

		APIWrap.setMenuColor(menu);
		
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		return;
	}
	
	/**
	 * Outside mode NOTALL, it returns RESULT_OK with extra "FILE" set to readName, or with no data
	 * when readName is null. In mode NOTALL it sets no result. It closes the screen in every case.
	 */
	final void sendOpenFile() {
		if (hmenu != MENU_NOTALL) {
			Intent data = null;
			if (readName != null) {
				data = new Intent();
				data.putExtra("FILE", readName);
			}
			setResult(RESULT_OK, data);
		}
		finish();
	}
	
	private void readIntent(Intent intent) {
		if (intent == null) return;
	 	try {
			Bundle bundle = null;

			if ((bundle = intent.getExtras()) != null) {
				hmenu = MENU_ALL;
				
				// "NA" wins over "NF" when both are set.
				if (bundle.getBoolean("NA"))
					hmenu = MENU_NOTALL;
				else if  (bundle.getBoolean("NF"))
					hmenu = MENU_NOTFAVOR;
		
				if (mMenu0 != null) {
					mMenu0.getItem(MENU_ALL).setVisible(hmenu != MENU_NOTALL);
					mMenu0.getItem(MENU_NOTFAVOR).setVisible(hmenu == MENU_ALL);
				}
				
				// readName is cleared so a later open cannot return the previous book until the
				// new scan completes.
				readName = null;
				
				fName = bundle.getString("LAST");
				if (fName == null)
					finish();
				text1.setText(null);
				text2.setText(null);
				text3.setText(null);
				text4.setText(null);
				text5.setText(null);
				
				iv.setVisibility(View.GONE);
				iv.setImageBitmap(null);
				// The previous bitmap's pixels are released before the cover is cleared, then a
				// collection is requested.
				if (bm != null) {
					bm.recycle();
					bm = null;
					System.gc();
				}
				
				bundle.clear();

				// load book info
				mAsyncTaskManager.setupTask(new Task(29), fName);
			}

			// Extras are removed so that onStart, which reads getIntent() on every start, does not
			// rescan when the screen only comes back to the foreground.
			intent.replaceExtras((Bundle) null);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		readIntent(intent);
		super.onNewIntent(intent);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_close: {
				finish();
				return false;
			}
			case R.id.menu_info_send: {
				// Sending needs a scan and a non-null name from AlFormats.createNetName0. Task 30
				// gets the pair [name, fName]; otherwise the click does nothing.
				AlBookScan sc = AlApp.ourInstance.getBookScan();
				if (sc != null) {
					String s = AlFormats.createNetName0(sc.getAllAuthor(), sc.getFileTitle(), fName, true);
					
					if (s != null) {
						String[] ss = {s, fName};
						// send book info
						mAsyncTaskManager.setupTaskArr(new Task(30), ss);
					}
				}

				return true;
			}
			case R.id.menu_info_open: {
				sendOpenFile();
				return true;
			}
		} 
		return false;
	} 

	@Override
	public void onPause() {
		super.onPause();
		
		return;
	}
	

	@Override
	public void onRestart() {
		super.onRestart();
		return;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
		
		// A stored 0 keeps the layout sizes; other values are offsets from 22 dip, with a floor of
		// 5. For example, -3 gives 19 and -20 gives 2, which becomes 5. The extra fields use a
		// base of 15.
		int ff = PrefManager.getInt(R.string.key_text_size);
		if (ff != 0) {
			ff += 22;
			if (ff < 5)
				ff = 5;
			
			text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ff);
			text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ff);
		}
		
		ff = PrefManager.getInt(R.string.key_addon_size);
		if (ff != 0) {
			ff += 15;
			if (ff < 5)
				ff = 5;
			
			text3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ff);
			text4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ff);
			text5.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ff);
		}
		
		// The stored value is a percentage, and 90 leaves the scale unchanged; for example, 110
		// stretches the text to 1.1 times its width.
		ff = PrefManager.getInt(R.string.key_font_scalex);
		if (ff != 90) {
			float fk = (float)ff / 100;
			text1.setTextScaleX(fk);
			text2.setTextScaleX(fk);
			text3.setTextScaleX(fk);
			text4.setTextScaleX(fk);
			text5.setTextScaleX(fk);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}	
	
		
	@Override
	protected void onStart() {
		super.onStart();
		
		readIntent(getIntent());
		
		return;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		return;	
	}

	@Override
	public void onTaskComplete(Task task) {
		// A null task is handled like a finished scan.
		if (task == null || task.mState == 29) {
			AlBookScan sc = AlApp.ourInstance.getBookScan();
			if (sc != null) {
				String s;
				byte[] bmData = sc.getCover();
				boolean flagImage = false;
				
				if (bmData != null) {
					
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						
					    // The first decode reads only the image size and format, without pixels.
					    options.inJustDecodeBounds = true;
					    
					    BitmapFactory.decodeByteArray(bmData, 0, bmData.length, options);
					    // Calculate inSampleSize
						if (options.outMimeType != null && options.outHeight != -1 && options.outWidth != -1) {
							// The limit is the smaller screen side, so the cover fits in either
							// orientation.
							int mi = AlApp.main_metrics.heightPixels;
							if (mi > AlApp.main_metrics.widthPixels)
								mi = AlApp.main_metrics.widthPixels;
							
							int heightRatio = options.outHeight;
							int widthRatio = options.outWidth;

						    options.inSampleSize = 1;
						    // Halves both sides until each fits, doubling the sample size each
						    // time. For example, 1600x2400 with a 720 limit goes to 800x1200 and
						    // then 400x600, giving a sample size of 4.
						    while (widthRatio > mi || heightRatio > mi) {
						            widthRatio >>=1;
						            heightRatio >>=1;
						            options.inSampleSize *= 2;
						    }

						    options.inJustDecodeBounds = false;
						    // RGB_565 stores each pixel in two bytes, with no alpha.
						    options.inPreferredConfig	= Bitmap.Config.RGB_565;
						    options.inPurgeable 		= false;
						    options.inInputShareable	= false;
						    bm = BitmapFactory.decodeByteArray(bmData, 0, bmData.length, options);
						    
							if (bm != null) {
								iv.setVisibility(View.VISIBLE);
								iv.setImageBitmap(bm);
							}
						}
						flagImage = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
					
				// flagImage is true whenever no exception occurred, even if the size was unknown;
				// the view then stays as readIntent left it, hidden unless the decode produced a
				// bitmap.
				if (!flagImage){
					iv.setVisibility(View.GONE);
				}
					

				s = sc.getFileTitle();
				if (s != null) {
					text1.setText(s);
					text1.setVisibility(View.VISIBLE);
					text01.setVisibility(View.VISIBLE);
				} else {
					text1.setVisibility(View.GONE);
					text01.setVisibility(View.GONE);
				}
					
				s = sc.getFileAuthor();
				if (s != null) {
					text2.setText(s);
					text2.setVisibility(View.VISIBLE);
					text02.setVisibility(View.VISIBLE);
				} else {
					text2.setVisibility(View.GONE);
					text02.setVisibility(View.GONE);
				}
					
				s = sc.getFileLang();
				if (s != null) {
					text3.setText(s);
					text3.setVisibility(View.VISIBLE);
					text03.setVisibility(View.VISIBLE);
				} else {
					text3.setVisibility(View.GONE);
					text03.setVisibility(View.GONE);
				}
				
				s = sc.getFileAnnotation();
				if (s != null) {
					try {
						// Text with markup is parsed by Html.fromHtml down to plain text; a parse
						// failure keeps the raw string.
						if (s.indexOf('<') != -1) {
							Spanned html = Html.fromHtml(s);
							s = html.toString();
						}
					} catch (Exception e) {
					}
					
					// Each doubled line break becomes one in a single pass, so "\n\n\n\n" turns
					// into "\n\n".
					s = s.replace("\r\n\r\n", "\r\n").replace("\r\r", "\r").replace("\n\n","\n");
					text4.setText(s);
					text4.setVisibility(View.VISIBLE);
					text04.setVisibility(View.VISIBLE);
				} else {
					text4.setVisibility(View.GONE);
					text04.setVisibility(View.GONE);
				}
					
				// When the scan names the file, the line shows its public name and size, as "name,
				// size". Otherwise both readName and the line fall back to the requested path.
				readName = sc.getFileName();
				if (readName != null) {
					StringBuilder sb = new StringBuilder();
					sb.append(sc.getPublicFileName());
					sb.append(", ");
					sb.append(sc.getPublicFileSize());
					
					text5.setText(sb.toString());
				} else {
					readName = fName;
					text5.setText(fName);
				}
				
			} else {
				// Without a scan there is nothing to show, so the screen closes.
				finish();
			}
			return;
		} else if (task.mState == 30) {
			boolean res = task.getResult();
			Toast.makeText(this, res ? R.string.alert_send_successful : R.string.alert_send_failed, Toast.LENGTH_SHORT).show();
		}
	}
}
