/*
 * Shows the details of one network-library entry and lets the user download it. readIntent takes
 * the entry from AlReader3GridNet.arrLoaded at the "LAST" index, clears the views and starts task
 * 49 with the cover link; onTaskComplete then decodes the cover file and fills in the title,
 * author, genres, description and link. Tapping the cover or title, or choosing favorite_add,
 * starts task 46; on success it records the download and returns the file path to the caller.
 * fbr_readmark starts task 48 and only reports the outcome in a toast. The entry (oLib), the
 * target path and the cover bitmap are shared across these calls.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovex.util.APIWrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AlReader3PropertiesNet extends Activity implements OnTaskCompleteListener {
	public static final int RESULT_OPEN = 1;

	/**
	 * Runs the numbered tasks and reports each one back to this activity's onTaskComplete; it is
	 * created in onCreate, before readIntent runs in onStart.
	 */
	AsyncTaskManager mAsyncTaskManager;

	/**
	 * Entry currently shown, null until readIntent finds one; every download action checks it and
	 * its downloadPrior first.
	 */
	OneLibraries oLib = null;

	private ImageView iv = null;
	private TextView text1 = null;
	private TextView text2 = null;
	private TextView text3 = null;
	private TextView text4 = null;
	private TextView text5 = null;
	/**
	 * Label views paired with text1..text5; each label is hidden together with its value when that
	 * field is null.
	 */
	private TextView text01 = null;
	private TextView text02 = null;
	private TextView text03 = null;
	private TextView text04 = null;
	private TextView text05 = null;

	/**
	 * Set from OneLibraries.getDownloadName(oLib, 0) just before a download task starts, because
	 * onTaskComplete records it and sendOpenFile returns it.
	 */
	String downloadedFilePath = null;
	/**
	 * Decoded cover, recycled in readIntent before a new entry replaces it.
	 */
	private Bitmap bm = null;
	/**
	 * Kept so readIntent can toggle items 0 and 2 when the entry changes after the menu was built.
	 */
	private Menu menu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);

		super.onCreate(savedInstanceState);

		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.net_properties, true);

		mAsyncTaskManager = new AsyncTaskManager(this, this);
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
		
		iv = (ImageView) findViewById(R.id.imageView);

		text1 = (TextView) findViewById(R.id.text_status1);
		text2 = (TextView) findViewById(R.id.text_status2);
		text3 = (TextView) findViewById(R.id.text_status3);
		text4 = (TextView) findViewById(R.id.text_status4);
		text5 = (TextView) findViewById(R.id.text_status5);
		
		text01 = (TextView) findViewById(R.id.text01);
		text02 = (TextView) findViewById(R.id.text02);
		text03 = (TextView) findViewById(R.id.text03);
		text04 = (TextView) findViewById(R.id.text04);
		text05 = (TextView) findViewById(R.id.text05);

		// The white theme darkens the label text to a fixed opaque dark grey.
		if (PrefManager.isNeedWhiteTheme()) {
			text01.setTextColor(0xff202020);
			text02.setTextColor(0xff202020);
			text03.setTextColor(0xff202020);
			text04.setTextColor(0xff202020);
			text05.setTextColor(0xff202020);
		}
		
		iv.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Does nothing until an entry with a download link is loaded.
        		if (oLib != null && oLib.downloadPrior != null) {
        			downloadedFilePath = OneLibraries.getDownloadName(oLib, 0);
        			String[] params = new String[] {oLib.downloadPrior, downloadedFilePath};
        			
        			File file = new File(downloadedFilePath);
        			// For a target file that already exists and can be read, the task is given ":"
        			// in place of the path.
        			if (file.exists() && file.canRead())
        				params[1] = ":";
        			
					mAsyncTaskManager.setupTaskArr(new Task(46), params);
        		}
        	}      	
        });

		// Same download action as the cover tap, started from the title line.
		text1.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if (oLib != null && oLib.downloadPrior != null) {
        			downloadedFilePath = OneLibraries.getDownloadName(oLib, 0);
        			String[] params = new String[] {oLib.downloadPrior, downloadedFilePath};
        			
        			File file = new File(downloadedFilePath);
        			if (file.exists() && file.canRead())
        				params[1] = ":";

        			mAsyncTaskManager.setupTaskArr(new Task(46), params);
        		}
        	}      	
        });
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);

    	getMenuInflater().inflate(R.menu.net_properties_menu, menu);
		this.menu = menu;
		// Items 0 and 2 are shown only when the entry has a download link; if readIntent ran
		// before the menu existed, visibility is set here instead.
		if (oLib != null) {
			this.menu.getItem(0).setVisible(oLib.downloadPrior != null);
			this.menu.getItem(2).setVisible(oLib.downloadPrior != null);
		}

		APIWrap.setMenuColor(menu);
    	return true;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		readIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.fbr_readmark:
	        // Starts task 48 with the link and path but without the existing-file check that the
	        // other actions make; its result only produces a toast.
	        if (oLib != null && oLib.downloadPrior != null) {
	        	downloadedFilePath = OneLibraries.getDownloadName(oLib, 0);
    			String[] params = new String[] {oLib.downloadPrior, downloadedFilePath};
				mAsyncTaskManager.setupTaskArr(new Task(48), params);
	        }
			return true;

		case R.id.favorite_add:
	        if (oLib != null && oLib.downloadPrior != null) {
	        	downloadedFilePath = OneLibraries.getDownloadName(oLib, 0);

	        	String[] params = new String[] {oLib.downloadPrior, downloadedFilePath};
        		
	        	File file = new File(downloadedFilePath);
	        	if (file.exists() && file.canRead())
        			params[1] = ":";

        		mAsyncTaskManager.setupTaskArr(new Task(46), params);
	        }
			return true;
			
		case R.id.fbr_cancel:
			// Closes without calling setResult, so the caller gets RESULT_CANCELED.
			finish();
			return false;

		}

		return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		APIWrap.setOnResume(this, true);

		// Stored size offset; 0 keeps the layout size, otherwise 22 is added and the result is
		// held to at least 5 dip, e.g. 4 gives 26, while -20 gives 2, which is raised to 5.
		int sc = PrefManager.getInt(2131624590);
		if (sc != 0) {
			sc += 22;
			if (sc < 5)
				sc = 5;
			text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sc);
			text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sc);
		}

		// A second offset sizes the smaller fields from a base of 15, e.g. 3 gives 18 dip.
		sc = PrefManager.getInt(2131624591);
		if (sc != 0) {
			sc += 15;
			if (sc < 5)
				sc = 5;
			text3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sc);
			text4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sc);
			text5.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sc);
		}

		// Horizontal scale in percent, applied to all five fields unless it is 90, e.g. 110 gives
		// a scale of 1.1.
		sc = PrefManager.getInt(2131624592);
		if (sc != 90) {
			text1.setTextScaleX(sc / (float)100);
			text2.setTextScaleX(sc / (float) 100);
			text3.setTextScaleX(sc / (float) 100);
			text4.setTextScaleX(sc / (float) 100);
			text5.setTextScaleX(sc / (float) 100);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// onStart also runs on each return to the activity; because readIntent clears the extras
		// after use, a restart with the same intent keeps the current entry.
		readIntent(getIntent());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void readIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		try {
			Bundle b = intent.getExtras();

			if (b != null) {

				oLib = null;
				
				// Bundle.getInt yields 0 when "LAST" is absent, so a missing index picks the first
				// loaded entry.
				int last = b.getInt("LAST");
			
				try {
					// An index outside the list throws and is caught, leaving oLib null so the
					// activity closes.
					oLib = AlReader3GridNet.arrLoaded.get(last);
				} catch (Exception e) {
					oLib = null;
				}
				if (oLib == null) {
					finish();
					intent.replaceExtras((Bundle)null);
					return;
				}
				
				if (menu != null) {
					menu.getItem(0).setVisible(oLib.downloadPrior != null);
					menu.getItem(2).setVisible(oLib.downloadPrior != null);
				}
				
				// Clears the previous entry before the cover task runs, so old data is not shown
				// while the new one loads.
				text1.setText(null);
				text2.setText(null);
				text3.setText(null);
				text4.setText(null);
				text5.setText(null);
				iv.setVisibility(View.GONE);
				iv.setImageBitmap(null);
				// iv is detached first so it never draws the recycled bitmap; recycling frees its
				// pixels before the reference is dropped.
				if (bm != null) {
					bm.recycle();
					bm = null;
					System.gc();
				}
				
				b.clear();
				
				// Task 49 is given the cover link; on completion onTaskComplete reads the cover
				// from the file named by PrefManager.getNetLibCoverName().
				String uri = OneLibraries.getCoverLink(oLib);
				mAsyncTaskManager.setupTask(new Task(49), uri);
			}
			// Extras are removed even after a successful load, so later calls with this intent see
			// no bundle and leave the view as it is.
			intent.replaceExtras((Bundle)null);		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns RESULT_OK with the path under "FILE", or with no intent when no path was chosen,
	 * then closes.
	 */
	private void sendOpenFile() {
		Intent intent = null;
		
		if (downloadedFilePath != null) {
			intent = new Intent();
	
			intent.putExtra("FILE", downloadedFilePath);
		}
    	setResult(RESULT_OK, intent);
        finish();
	}

	@Override
	public void onTaskComplete(Task task) {
		// A successful task 48 records the download under the title of the parent of arrHistory's
		// first entry; if recording throws, the error is only printed and the toast still shows.
		if (task != null && task.mState == 48) {
			if (task.getResult()) {
				try {
					AlApp.getMainFavor().addDownLoads(AlReader3GridNet.arrHistory.get(0).parent.title, downloadedFilePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
		    	Toast.makeText(AlApp.main_context, AlApp.main_resource.getString(R.string.code_ok), Toast.LENGTH_SHORT).show();
			} else {
		    	Toast.makeText(AlApp.main_context, AlApp.main_resource.getString(R.string.code_book_saved_error), Toast.LENGTH_SHORT).show();
			}
		} else if (task != null && task.mState == 46) {
			if (task.getResult()) {
				try {
					AlApp.getMainFavor().addDownLoads(AlReader3GridNet.arrHistory.get(0).parent.title, downloadedFilePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
		    	sendOpenFile();
			} else {
		    	Toast.makeText(AlApp.main_context, AlApp.main_resource.getString(R.string.code_book_saved_error), Toast.LENGTH_SHORT).show();
			}
		} else if (task == null || task.mState == 49) {
			String str;
			if (oLib != null) {
				byte[] buf = null;
				if (task != null && task.getResult()) {
					File file = new File(PrefManager.getNetLibCoverName());
					
					// A missing or empty cover file leaves buf null, which hides the image further
					// down.
					if (file.exists() && file.canRead() && file.length() > 0) {
						FileInputStream fis = null;
						
						
						try {
							fis = new FileInputStream(file);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						
						if (fis != null) {
							// The whole file is read into one array sized by its length.
							byte[] data = new byte[(int) file.length()];
							try {
								fis.read(data);
								buf = data;
							} catch (IOException e1) {
								e1.printStackTrace();
							} finally {
								try {
									fis.close();
								} catch (IOException e2) {
									e2.printStackTrace();
								}
							}
						}
					
					}
				}

				try {
					if (buf != null) {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// The first pass reads only the header's size and type, so no pixels are
						// allocated when the data is not an image.
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(buf, 0, buf.length, opts);
					
						if (opts.outMimeType != null && opts.outHeight != -1 && opts.outWidth != -1) {
							
							int sizeBB = Math.min(AlApp.main_metrics.heightPixels, AlApp.main_metrics.widthPixels);
							
							// halve the sample until the cover fits the smaller screen side
							int inSampleSize = 1;
							// Each round halves both sides and doubles the sample, e.g. a
							// 2000x1200 cover with a 720-pixel smaller side goes to 1000x600 (2),
							// then 500x300 (4), giving inSampleSize 4.
							while (opts.outWidth > sizeBB || opts.outHeight > sizeBB) {
								opts.outHeight = opts.outHeight >> 1;
								opts.outWidth = opts.outWidth >> 1;
								inSampleSize = inSampleSize << 1;
							}
							
							opts.inSampleSize = inSampleSize;						
							opts.inJustDecodeBounds = false;
							// RGB_565 uses 2 bytes per pixel, half of ARGB_8888.
							opts.inPreferredConfig = Bitmap.Config.RGB_565;
							opts.inPurgeable = false;
							opts.inInputShareable = false;
							
							bm = BitmapFactory.decodeByteArray(buf, 0, buf.length, opts);
							
							if (bm != null) {
								iv.setVisibility(View.VISIBLE);
								iv.setImageBitmap(bm);
							}
						}
					} else
						iv.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
					iv.setVisibility(View.GONE);
				}

				str = oLib.title;
				if (str != null) {
					text1.setText(str);
					text1.setVisibility(View.VISIBLE);
					text01.setVisibility(View.VISIBLE);
				} else {
					text1.setVisibility(View.GONE);
					text01.setVisibility(View.GONE);
				}
				
				str = oLib.author;
				if (str != null) {
					text2.setText(str);
					text2.setVisibility(View.VISIBLE);
					text02.setVisibility(View.VISIBLE);
				} else {
					text2.setVisibility(View.GONE);
					text02.setVisibility(View.GONE);
				}

				str = oLib.ganres;
				if (str != null) {
					text3.setText(str);
					text3.setVisibility(View.VISIBLE);
					text03.setVisibility(View.VISIBLE);
				} else {
					text3.setVisibility(View.GONE);
					text03.setVisibility(View.GONE);
				}

				str = oLib.description;
				if (str != null) {
					try {
						// Only text containing '<' is parsed as HTML; if parsing fails, the raw
						// string is kept.
						if (str.indexOf('<') != -1) {
							str = Html.fromHtml(str).toString();
						}
					} catch (Exception e) {}
					// Each replace runs once, turning doubled line breaks into single ones, e.g.
					// "a\n\nb" becomes "a\nb", while a run of four becomes two.
					str = str.replace("\r\n\r\n", "\r\n");
					str = str.replace("\r\r", "\r");
					str = str.replace("\n\n", "\n");
					text4.setText(str);
					text4.setVisibility(View.VISIBLE);
					text04.setVisibility(View.VISIBLE);
				} else {
					text4.setVisibility(View.GONE);
					text04.setVisibility(View.GONE);
				}
				
				// The download link is shown as given, and a null link clears the field.
				text5.setText(oLib.downloadPrior);
			} else {
				// If the entry has gone, the screen is closed.
				finish();
			}
		}
	}	
}
